/*
 * Carries a comment or reply between the comment API and the screens, with further comments nested
 * in child. Fields that have only a getter cannot be changed through this class once the object is
 * built. likeCount, replyCount and commentListPostion are ints and read 0 when never set, while
 * the boxed and String fields read null.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A book comment or reply as the comment API sends and takes it; child holds the comments or
 * replies of a list reply. commentPraiseOk and commentListPostion are kept by the app only.
 */
public class CommentJsonTO implements Serializable {

    private static final long serialVersionUID = -3409961545785364087L;

    @Getter @Setter
    private Long commentDetailId;
    @Getter @Setter
    private String commentDetail;
    @Getter @Setter
    private String replyDetail;
    @Getter @Setter
    private String replyAit;
    @Getter
    private String replyDateStr;
    @Getter
    private String createCommentDateStr;
    @Getter
    private Integer commentCount;
    @Getter
    private String userName;
    @Getter
    private String userImageUrl;
    @Getter @Setter
    private String email;
    @Getter @Setter
    private String token;
    @Getter @Setter
    private String bookName;
    @Getter @Setter
    private String language;
    @Getter @Setter
    private int likeCount;
    @Getter @Setter
    private int replyCount;
    @Getter
    private String status;
    @Getter
    private String type;
    @Getter @Setter
    private String commentPraiseOk;
    @Getter @Setter
    private int commentListPostion;
    /**
     * Each entry is itself a CommentJsonTO, so the tree can nest to any depth.
     */
    @Getter @Setter
    private List<CommentJsonTO> child;

}
