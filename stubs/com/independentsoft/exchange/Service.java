package com.independentsoft.exchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Exchange web services client and the Exchange server behind it. The server
 * keeps the items created on it with their attachments, each under a change key that every
 * change renews and that a later call must quote. Sending moves the item to Sent Items and logs
 * its sender, recipients, subject and attachment names. Calls without a URL fail to connect;
 * calls with neither credentials nor an OAuth token are refused with response code "401".
 */
public class Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(Service.class);
    private static final Map<String, Message> ITEMS = new ConcurrentHashMap<>();
    private static final List<Message> SENT_ITEMS = new ArrayList<>();

    private String url;
    private String username;
    private String password;
    private OAuthToken oAuthToken;
    /**
     * The stub stores the timeouts and the server version but never reads them, whereas the
     * library applies them to its requests to the server.
     */
    private int connectTimeout;
    private int readTimeout;
    private String requestServerVersion;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOAuthToken(OAuthToken oAuthToken) {
        this.oAuthToken = oAuthToken;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setRequestServerVersion(String requestServerVersion) {
        this.requestServerVersion = requestServerVersion;
    }

    /**
     * Here getFolder ignores both arguments and returns nothing; it only checks the URL and
     * credentials. The library's getFolder fetches the folder from the server and returns it.
     */
    public void getFolder(StandardFolderId folderId, ShapeType shape) throws ServiceException {
        connect();
    }

    public ItemId createItem(Message message) throws ServiceException {
        connect();
        ItemId itemId = new ItemId(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        message.changeKey = itemId.getChangeKey();
        ITEMS.put(itemId.getId(), message);
        return itemId;
    }

    public AttachmentId createAttachment(FileAttachment attachment, ItemId itemId) throws ServiceException, IOException {
        Message message = item(itemId);
        attachment.load();
        message.attachments.add(attachment);
        message.changeKey = UUID.randomUUID().toString();
        return new AttachmentId(message.changeKey);
    }

    public void send(ItemId itemId, boolean saveCopy, StandardFolderId folderId) throws ServiceException {
        Message message = item(itemId);
        ITEMS.remove(itemId.getId());
        if (saveCopy && folderId.getFolder() == StandardFolder.SENT_ITEMS) {
            synchronized (SENT_ITEMS) {
                SENT_ITEMS.add(message);
            }
        }
        LOGGER.info("Exchange {} sent from {} to {} cc {} bcc {} subject [{}] attachments {}", url, message.from,
                message.getToRecipients(), message.getCcRecipients(), message.getBccRecipients(), message.subject,
                message.attachments.stream().map(a -> a.name).collect(Collectors.toList()));
    }

    private Message item(ItemId itemId) throws ServiceException {
        connect();
        Message message = ITEMS.get(itemId.getId());
        if (message == null) {
            throw new ServiceException("The item was not found", "ErrorItemNotFound");
        }
        if (!message.changeKey.equals(itemId.getChangeKey())) {
            throw new ServiceException("The change key is out of date", "ErrorIrresolvableConflict");
        }
        return message;
    }

    private void connect() throws ServiceException {
        if (url == null || url.isBlank()) {
            throw new ServiceException("Unable to connect: no URL", null);
        }
        // No credentials are verified here. Any non-empty username with a non-null password
        // passes, as does any token, whereas with the library the server decides.
        if (oAuthToken == null && (username == null || username.isEmpty() || password == null)) {
            throw new ServiceException("The request failed. 401 Unauthorized", "401");
        }
    }
}
