package com.telnolia.commons.utils.enums;

/**
 * Usado para tipos de enum que contem um campo inteiro.
 * 
 */
public interface EnumCode {

    /**
     * Pega o codigo concreto do enum.
     * 
     * @return codigo
     */
    Integer getCode();
}
