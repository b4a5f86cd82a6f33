/*
 * Lists the certification authorities that settings can refer to, each mapped to the same text in
 * XML. fromValue does the reverse lookup.
 */
package rs.garvilio.apr.nexu.model;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "CA_ID")
@XmlEnum
public enum SerbianCertificationAuthority {

    @XmlEnumValue("POSTA")
    POSTA("POSTA"),
    @XmlEnumValue("MUP")
    MUP("MUP"),
    @XmlEnumValue("PKS")
    PKS("PKS"),
    @XmlEnumValue("HALCOM")
    HALCOM("HALCOM"),
    @XmlEnumValue("ESS")
    ESS("ESS"),
    @XmlEnumValue("MOVS")
    MOVS("MOVS");
    private final String value;

    SerbianCertificationAuthority(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Requires an exact, case-sensitive match on the stored text. An unknown value, or null, ends
     * in an IllegalArgumentException carrying the input.
     */
    public static SerbianCertificationAuthority fromValue(String v) {
        for (SerbianCertificationAuthority c : SerbianCertificationAuthority.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
