/*
 * A read-only bean: every field has only a getter and no code here writes one, so instances come
 * filled from a server reply. topicId, replyId and floor point back at the reply that the
 * notification is about.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

/**
 * A notification about a reply to the user's topic or reply; child holds the notifications of a
 * list reply and notificationCount the number of unread ones.
 */
public class NotificationJsonTO implements Serializable {

    /**
     * Kept fixed so serialized instances still read back.
     */
    private static final long serialVersionUID = -5035307587291744853L;

    @Getter
    private int notificationCount;
    @Getter
    private String mainType;
    @Getter
    private String mainContent;
    @Getter
    private String replyContent;
    @Getter
    private String userName;
    @Getter
    private String userPhotoUrl;
    @Getter
    private String userEmail;
    @Getter
    private String createdDt;
    @Getter
    private String topicId;
    @Getter
    private String replyId;
    @Getter
    private String floor;
    @Getter
    private List<NotificationJsonTO> child;

}
