package com.syrivel.atouch.domain.login;

/**
 * What is known of the signed-in user.
 */
public interface LoginDataProvider {

    boolean isLoggedUserAnExhibitor();
}
