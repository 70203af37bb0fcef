/*
 * A mutable bean that the sign-in and sign-up code fills and passes on. A message field left unset
 * stays null, and result keeps the server's code next to the success flag.
 */
package com.evrivex.manga.intlnew.usertools.common.to;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The outcome of a sign-in or sign-up handed to the screens: success, the server's result code
 * and the error text for each form field.
 */
public class ResultTO implements Serializable {

    private static final long serialVersionUID = 7318472364205811367L;

    @Getter @Setter
    private boolean success;
    @Getter @Setter
    private String result;
    @Getter @Setter
    private String emailMsg;
    @Getter @Setter
    private String userNameMsg;
    @Getter @Setter
    private String passwordMsg;
    @Getter @Setter
    private String fbaccountMsg;

}
