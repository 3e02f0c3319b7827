/*
 * DigitalKeyConfig maps codes 1 to 5 onto these constants in the order they are declared, and any
 * other code to None.
 */
package com.seltetor.models.DigitalKeys;

public enum DigitalKeyInterfaceType {
    None,
    AssaAbloy,
    Onity,
    Dormakaba,
    Salto,
    Miwa
}
