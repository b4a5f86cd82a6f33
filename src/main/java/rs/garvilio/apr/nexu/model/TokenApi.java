/*
 * Names the two token access interfaces and their XML text. The constant PKCS_11 is written as
 * PKCS11, so fromValue("PKCS11") returns it while valueOf would need "PKCS_11".
 */
package rs.garvilio.apr.nexu.model;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "tokenAPI")
@XmlEnum
public enum TokenApi {

    @XmlEnumValue("MSCAPI")
    MSCAPI("MSCAPI"),
    @XmlEnumValue("PKCS11")
    PKCS_11("PKCS11");
    private final String value;

    TokenApi(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TokenApi fromValue(String v) {
        for (TokenApi c : TokenApi.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
