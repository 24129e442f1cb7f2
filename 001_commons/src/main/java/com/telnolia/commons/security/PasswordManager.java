package com.telnolia.commons.security;

import com.telnolia.commons.base64.NGBase64;

/**
 * Passwords handling.
 */
public final class PasswordManager {

    // Tipos de criptografia
    public static final String BASE64 = "BASE64";

    private PasswordManager() {
    }

    /**
     * Descriptografa uma senha previamente criptografada.
     * 
     * @param type Tipo de criptografia
     * @param encodedPassword Senha a ser descriptografada
     * @return Senha descriptografada
     */
    public static String decodePassword(String type, String encodedPassword) {

        String decodedPassword = encodedPassword;

        if (encodedPassword != null && encodedPassword.startsWith("@CRYPTO:") && type.equalsIgnoreCase(BASE64)) {
            try {
                decodedPassword = NGBase64.decodeToUTF8(encodedPassword.replace("@CRYPTO:", ""));
            } catch (Exception e) {
                decodedPassword = encodedPassword;
            }
        }

        return decodedPassword;
    }

    /**
     * Criptografa uma senha
     * 
     * @param type Tipo de criptografia
     * @param decodedPassword Senha a ser criptografada
     * @return Senha criptografada
     */
    public static String encodePassword(String type, String decodedPassword) {

        String encodedPassword = decodedPassword;

        if (decodedPassword != null && type.equalsIgnoreCase(BASE64)) {
            try {
                encodedPassword = "@CRYPTO:" + NGBase64.encodeToUTF8(decodedPassword);
            } catch (Exception e) {
                encodedPassword = decodedPassword;
            }
        }

        return encodedPassword;
    }
}
