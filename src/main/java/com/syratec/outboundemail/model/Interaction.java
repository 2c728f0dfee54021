/*
 * Holds one outbound email interaction as a mutable bean. Either constructor can create it. The
 * flag-only constructor leaves every other field at its default, and the full constructor sets
 * ids, title, author and addresses directly. initializeInteraction then copies the request's
 * subject, addresses, body and disposition into it, and InteractionReply reads these fields back
 * to build the reply record. Some setters pass text through Utilities.maskNull, while the rest
 * store the value unchanged.
 */
package com.syratec.outboundemail.model;

import com.syratec.outboundemail.util.Utilities;
import com.syratec.text.common.OutboundEmailRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Interaction {

    private String id;
    /**
     * Both tenantId and profileId are boxed, but getTenantId and getProfileId return long, so
     * reading either one before it is set throws NullPointerException on unboxing.
     */
    private Long tenantId;
    private Long profileId;
    private String socialItemId;
    private String title;
    private String author;
    private String authorEmail;
    private String personId;

    private String pictureURL = ""; //set to ccAddresses
    private String videoURL = ""; //set to bccAddresses
    private String itemContentData = ""; //set to body
    private String toAddress = "";
    private String emailSubject = "";
    private boolean minimalData;
    private String url; //set to toAddresses
    private String authorId;
    private Long dispositionId;

    private static final Logger LOGGER = LoggerFactory.getLogger(Interaction.class);

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getItemContentData() {
        return itemContentData;
    }

    public void setItemContentData(String itemContentData) {
        this.itemContentData = itemContentData;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        // title, author and authorId go through the same maskNull call, while the other setters
        // store the argument as given.
        this.authorEmail = Utilities.maskNull(authorEmail);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTenantId() {
        return this.tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public String getSocialItemId() {
        return socialItemId;
    }

    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = Utilities.maskNull(title);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = Utilities.maskNull(author);
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = Utilities.maskNull(authorId);
    }

    public boolean isMinimalData() {
        return minimalData;
    }

    public void setMinimalData(boolean minimalData) {
        this.minimalData = minimalData;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(Long dispositionId) {
        this.dispositionId = dispositionId;
    }

    /**
     * Only minimalData is set here; the fields with "" initializers keep them, and id, url, the
     * other strings and the numeric ids stay null.
     */
    public Interaction(boolean minimalData) {
        setMinimalData(minimalData);
    }

    /**
     * Assigns fields directly, bypassing the maskNull setters, and replaces the "" defaults of
     * pictureURL and videoURL with whatever is passed, null included.
     */
    public Interaction(String interactionId, Long tenantId, Long profileId, String url, String title, String author,
                       String pictureURL, String videoURL) {
        this.id = interactionId;
        this.tenantId = tenantId;
        this.profileId = profileId;
        this.url = url;
        this.title = title;
        this.author = author;
        this.pictureURL = pictureURL;
        this.videoURL = videoURL;
    }

    /**
     * Set values in the interaction from the outbound request
     *
     * @param interaction given interaction
     * @param item        from outbound request
     */
    public static void initializeInteraction(Interaction interaction, OutboundEmailRequest item) {
        // socialItemId is copied from id, so id must already be set. emailSubject and toAddress
        // are not touched, and the request subject goes into title instead.
        interaction.setSocialItemId(interaction.getId());
        interaction.setTitle(item.getSubject());
        interaction.setUrl(item.getToAddresses());
        interaction.setPictureURL(item.getCcAddresses());
        interaction.setVideoURL(item.getBccAddresses());
        interaction.setItemContentData(item.getBody());
        interaction.setDispositionId(item.getDispositionId());
    }
}
