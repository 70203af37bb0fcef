/*
 * A serializable bean for the user API, used both as request and as reply. Fields with a setter
 * are those a request fills: credentials, token, device and the editable profile. Getter-only
 * fields, such as loginCount, messageMap and the book and record columns, come only from replies.
 * A list reply puts its rows in child, each row the same class.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The user API's JSON body, sent and received: the account fields, status ("1" = ok) and
 * messageMap (field name to error text) of a reply, and in child the rows of a list reply
 * (favorite books, reading records, followed users).
 */
public class UserJsonTO implements Serializable {

    private static final long serialVersionUID = 2260592853366736716L;

    /**
     * Set in code as well as read, so the same field can also go out in a request.
     */
    @Getter @Setter
    private String status;
    @Getter @Setter
    private String email;
    @Getter @Setter
    private String userName;
    @Getter @Setter
    private String password;
    @Getter @Setter
    private String newPassword;
    @Getter @Setter
    private String token;
    @Getter @Setter
    private String deviceId;
    @Getter @Setter
    private String fbaccount;
    /**
     * acessToken is spelled so here; renaming it would change the JSON key a name-based mapper
     * uses.
     */
    @Getter @Setter
    private String acessToken;
    @Getter
    private String imageUrl;
    @Getter @Setter
    private String introduction;
    @Getter @Setter
    private String gender;
    @Getter @Setter
    private String age;
    @Getter @Setter
    private String location;
    @Getter
    private String loginCount;
    @Getter
    private String userStatus;
    /**
     * Null when the reply carries no field errors; callers look up messages by form field name.
     */
    @Getter
    private Map<String, String> messageMap;
    @Getter
    private String bookId;
    @Getter
    private String bookName;
    @Getter
    private String bookType;
    @Getter
    private String author;
    @Getter
    private String lastCharpter;
    @Getter
    private String createTime;
    @Getter
    private String updateTime;
    /**
     * Rows of a list reply; each row uses only the book or user fields that list needs.
     */
    @Getter
    private List<UserJsonTO> child;

}
