/*
 * A getter-only bean for the home-page reply, not Serializable, so it cannot travel as a
 * Serializable extra. The one class serves both the top level and the entries of comments,
 * communities and favorites, and the lists nest the same type.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.util.List;

import lombok.Getter;

/**
 * A user's home page: the profile, follow counts and whether the viewer follows the user, with the
 * latest comments, community posts and favorites, whose items use the same class.
 */
public class UserHomeJsonTO {

    @Getter
    private String userName;
    @Getter
    private String imageUrl;
    @Getter
    private String email;
    @Getter
    private String gender;
    @Getter
    private String age;
    @Getter
    private String location;
    @Getter
    private String introduction;
    @Getter
    private String userStatus;
    /**
     * Integer rather than int, so a count missing from the reply stays null instead of 0, and
     * unboxing it into an int would throw.
     */
    @Getter
    private Integer followerCount;
    @Getter
    private Integer followingCount;
    @Getter
    private Integer followingStatus;
    @Getter
    private String content;
    @Getter
    private String detailId;
    @Getter
    private String topicId;
    @Getter
    private String replyTopicId;
    @Getter
    private String aitUser;
    @Getter
    private String type;
    @Getter
    private List<UserHomeJsonTO> comments;
    @Getter
    private List<UserHomeJsonTO> communities;
    @Getter
    private List<UserHomeJsonTO> favorites;

}
