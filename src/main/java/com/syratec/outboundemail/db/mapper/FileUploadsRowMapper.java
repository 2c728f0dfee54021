/*
 * Maps one row of the file_uploads table to a FileUploadInfo for Spring JDBC queries, always
 * marking the file as not inline. Errors while reading columns are logged and swallowed, so a row
 * never fails the query.
 */
package com.syratec.outboundemail.db.mapper;

import com.syratec.text.common.FileUploadInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class FileUploadsRowMapper implements RowMapper<FileUploadInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUploadsRowMapper.class);

    /**
     * Columns are read in order, so if one throws, the fields set before it keep their values and
     * later ones stay unset. The partly filled object is still returned instead of the exception
     * propagating.
     */
    @Override
    public FileUploadInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
        FileUploadInfo fileUploadInfo = new FileUploadInfo();
        try {
            fileUploadInfo.setInline(false);
            fileUploadInfo.setUploadId(rs.getString("upload_id"));
            fileUploadInfo.setFileSize(rs.getLong("file_size"));
            fileUploadInfo.setOrigFileName(rs.getString("orig_file_name"));
            fileUploadInfo.setDiskFileName(rs.getString("disk_file_name"));
        } catch (Exception e) {
            LOGGER.error("Processing result set Exception", e);
        }

        return fileUploadInfo;
    }
}
