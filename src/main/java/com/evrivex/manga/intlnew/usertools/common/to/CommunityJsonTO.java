/*
 * Carries one community topic or reply between the app and the community API as a plain
 * serializable bean, read and filled through its Lombok getters and setters. A list reply is one
 * object whose child holds the entries, each of them the same class, so the tree can nest further.
 * Fields with a setter can go out in a request; the rest only come back in replies.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A community topic or reply as the community API sends and takes it; child holds the topics or
 * replies of a list reply. clickStatus and parseok (liked by the user) are kept by the app only.
 */
public class CommunityJsonTO implements Serializable {

    /**
     * Kept fixed so instances serialized earlier still read back after the class changes.
     */
    private static final long serialVersionUID = 4871021675187372548L;

    @Getter @Setter
    private String topicId;
    @Getter @Setter
    private String title;
    @Getter @Setter
    private String content;
    @Getter @Setter
    private String group;
    @Getter @Setter
    private String language;
    @Getter @Setter
    private List<String> imageUrls;
    @Getter @Setter
    private String userName;
    @Getter @Setter
    private String userPhotoUrl;
    @Getter @Setter
    private String email;
    @Getter @Setter
    private String token;
    @Getter @Setter
    private String createdDt;
    @Getter @Setter
    private int likeCount;
    /**
     * The reply count, under the key the server spells so.
     */
    @Getter @Setter
    private int replayCount;
    /**
     * status, replyId, floor and subContent have no setter, so a request built in code always
     * leaves them null.
     */
    @Getter
    private String status;
    @Getter
    private String replyId;
    @Getter
    private String floor;
    @Getter @Setter
    private String aitUser;
    @Getter @Setter
    private String aitReplyId;
    @Getter
    private String subContent;
    @Getter @Setter
    private String youtubeUrl;
    @Getter @Setter
    private String youtubeThumbnailUrl;
    @Getter @Setter
    private String youtubeTime;
    @Getter @Setter
    private int clickStatus;
    @Getter @Setter
    private int parseok;
    @Getter @Setter
    private List<CommunityJsonTO> child;

}
