/*
 * Maps the user's account and profile to TBL_USER_INFO through the mapping annotations; every
 * field except id is a String.
 */
package com.evrivex.manga.intlnew.usertools.common.entity;

import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Alias;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Column;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Transient;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in user's account and profile, one row of TBL_USER_INFO per email. The column names
 * are the ones UserInfoDao and the table migrations name.
 */
@Table(name = "TBL_USER_INFO")
public class UserInfoEntity implements Serializable {

    /**
     * Fixed, so Java serialization does not compute a UID from the class's shape, which would
     * change with any edit.
     */
    private static final long serialVersionUID = -2474093617580563104L;

    /**
     * Transient with Column makes this the auto-increment key in TableCreator; it has a setter but
     * no getter.
     */
    @Transient
    @Column(name = "ID")
    @Setter
    private Integer id;
    @Column(name = "user_name")
    @Getter @Setter
    private String userName;
    @Column(name = "password")
    @Getter @Setter
    private String password;
    @Column(name = "create_time")
    @Setter
    private String createTime;
    /**
     * Alias puts email in the table's index, and it is the only indexed column.
     */
    @Column(name = "email")
    @Alias(name = "email")
    @Getter @Setter
    private String email;
    @Column(name = "fb_account")
    @Getter @Setter
    private String fbAccount;
    @Column(name = "fb_acess_token")
    @Getter @Setter
    private String fbAcessToken;
    @Column(name = "image_url")
    @Getter @Setter
    private String imageUrl;
    @Column(name = "introduction")
    @Getter @Setter
    private String introduction;
    @Column(name = "gender")
    @Getter @Setter
    private String gender;
    @Column(name = "age")
    @Getter @Setter
    private String age;
    @Column(name = "location")
    @Getter @Setter
    private String location;
    @Column(name = "user_status")
    @Getter @Setter
    private String userStatus;
    @Column(name = "login_count")
    @Getter @Setter
    private String loginCount;

}
