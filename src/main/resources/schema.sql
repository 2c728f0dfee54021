CREATE TABLE IF NOT EXISTS profiles (
    id BIGINT PRIMARY KEY,
    tenantId BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS mailaccounts (
    id VARCHAR(64) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    profileId BIGINT NOT NULL,
    accountType INT NOT NULL DEFAULT 0,
    host VARCHAR(255),
    usernameVaultId BIGINT,
    passwordVaultId BIGINT,
    smtpHost VARCHAR(255),
    smtpPort INT,
    smtpusernameVaultId BIGINT,
    smtppasswordVaultId BIGINT,
    replyEmailAddress VARCHAR(255),
    timeout BIGINT NOT NULL DEFAULT 0,
    connectiontimeout BIGINT NOT NULL DEFAULT 0,
    smtpOutbound INT NOT NULL DEFAULT 0,
    emailAddressOutbound VARCHAR(255),
    outgoingTokenId BIGINT,
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS socialitems (
    id VARCHAR(64) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    profileId BIGINT NOT NULL,
    socialItemId VARCHAR(255),
    url TEXT,
    title TEXT,
    author VARCHAR(255),
    pictureURL TEXT,
    videoURL TEXT
);

CREATE TABLE IF NOT EXISTS socialitemsdata (
    id VARCHAR(64) PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    socialitemid VARCHAR(255),
    profileid BIGINT,
    creationtime BIGINT,
    fulldata MEDIUMTEXT,
    replydata MEDIUMTEXT,
    telligentKnowledged TINYINT,
    telligentContainerId VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS socialitemsreplies (
    id VARCHAR(64) PRIMARY KEY,
    parentId VARCHAR(64),
    tenantId BIGINT NOT NULL,
    profileId BIGINT,
    replyTime BIGINT,
    userId BIGINT,
    replyText MEDIUMTEXT,
    title TEXT,
    toAddresses TEXT,
    ccAddresses TEXT,
    bccAddresses TEXT
);

CREATE TABLE IF NOT EXISTS outboundemail_status (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    socialItemId VARCHAR(64),
    socialItemRepliesId VARCHAR(64),
    userId BIGINT,
    creationTime TIMESTAMP NULL,
    status VARCHAR(16),
    errorMessage TEXT,
    tenantId BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS notifications_status (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    profileid BIGINT,
    tenantid BIGINT,
    sentTime TIMESTAMP NULL,
    status VARCHAR(16),
    direction VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS author (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    personId VARCHAR(64),
    email VARCHAR(255),
    deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS contacts (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenantId BIGINT NOT NULL,
    personId VARCHAR(64),
    five9Id BIGINT
);

CREATE TABLE IF NOT EXISTS file_uploads (
    upload_id VARCHAR(64) PRIMARY KEY,
    tenant_id BIGINT,
    orig_file_name VARCHAR(255),
    disk_file_name VARCHAR(1024),
    file_size BIGINT,
    upload_millisec BIGINT
);
