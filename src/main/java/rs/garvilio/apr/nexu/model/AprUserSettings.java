/*
 * Holds per-authority user token settings that JAXB maps to a user-settings XML root containing a
 * token-list of token elements. Each token carries an authority id and an optional
 * custom-pkcs-list of PKCS#11 connection entries. addTokenConnection keeps this structure
 * consistent and raises the dirty flag, which lives only in memory and is never written to XML.
 * getCustomConnectionList reads the same structure back by authority. save always throws in this
 * class, so persisting relies on code outside it.
 */
package rs.garvilio.apr.nexu.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;

@XmlRootElement(name = "user-settings")
@XmlAccessorType(XmlAccessType.FIELD)
public class AprUserSettings {

    /**
     * Set to true by addTokenConnection whenever it changes the list; only setDirty resets it.
     */
    @XmlTransient
    private boolean dirty = false;
    @XmlElementWrapper(name = "token-list")
    @XmlElement(name = "token")
    private List<UserTokenSettings> tokenList;

    public List<UserTokenSettings> getTokenList() {
        return tokenList;
    }

    public void setTokenList(List<UserTokenSettings> tokenList) {
        this.tokenList = tokenList;
    }

    public void save() {
        throw new UnsupportedOperationException("Save is unsupported in base user settings object.");
    }

    /**
     * Returns the live list of the first token entry whose id matches, so edits made through it do
     * not set the dirty flag. Returns null when there are no tokens, no entry matches, or the
     * matching entry has no list yet.
     */
    public List<Pkcs11ConnectionInfo> getCustomConnectionList(SerbianCertificationAuthority id) {
        if (this.tokenList != null) {
            for (UserTokenSettings nextSet : tokenList) {
                if (nextSet.getId() == id) {
                    return nextSet.getCustomConnectinList();
                }
            }
        }
        return null;
    }

    /**
     * Inserts or replaces newPkcs by alias within the first token entry for id, creating the token
     * list, entry list or entry as needed. For example, with MUP holding alias a, adding MUP/a
     * replaces that entry in place, MUP/b appends, and POSTA/c creates a new token entry; every
     * path sets dirty.
     */
    public void addTokenConnection(SerbianCertificationAuthority id, Pkcs11ConnectionInfo newPkcs) {
        if (this.tokenList == null) {
            this.tokenList = new ArrayList<>();
        }
        boolean addNew = true;
        tokens:
        for (UserTokenSettings nextToken : tokenList) {
            if (nextToken.getId() == id) {
                if (nextToken.getCustomConnectinList() == null) {
                    nextToken.setCustomConnectinList(new ArrayList<>());
                }
                for (ListIterator<Pkcs11ConnectionInfo> infoIterator = nextToken.getCustomConnectinList().listIterator();
                        infoIterator.hasNext();) {
                    Pkcs11ConnectionInfo nextInfo = infoIterator.next();
                    if (nextInfo.getAlias().equals(newPkcs.getAlias())) {
                        infoIterator.set(newPkcs);
                        addNew = false;
                        break;
                    }
                }
                if (addNew) {
                    nextToken.getCustomConnectinList().add(newPkcs);
                }
                // Cleared even after an append so that the new-entry branch below is skipped once
                // a matching token has been handled.
                addNew = false;
                this.dirty = true;
                break tokens;
            }
        }
        if (addNew) {
            UserTokenSettings newSet = new UserTokenSettings(id);
            newSet.setCustomConnectinList(new ArrayList<>());
            newSet.getCustomConnectinList().add(newPkcs);
            this.tokenList.add(newSet);
            this.dirty = true;
        }
    }

    @XmlTransient
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * propOrder places id before the connection list in the XML, and the no-argument constructor
     * lets JAXB create entries while reading.
     */
    @XmlRootElement(name = "token")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"id", "customConnectinList"})
    public static class UserTokenSettings {

        @XmlElement(required = true)
        private SerbianCertificationAuthority id;
        @XmlElementWrapper(name = "custom-pkcs-list", required = false)
        @XmlElement(name = "pkcs11", required = false)
        private List<Pkcs11ConnectionInfo> customConnectinList;

        public UserTokenSettings() {
        }

        public UserTokenSettings(SerbianCertificationAuthority id) {
            this.id = id;
        }

        public SerbianCertificationAuthority getId() {
            return id;
        }

        public void setId(SerbianCertificationAuthority id) {
            this.id = id;
        }

        public List<Pkcs11ConnectionInfo> getCustomConnectinList() {
            return customConnectinList;
        }

        public void setCustomConnectinList(List<Pkcs11ConnectionInfo> customConnectinList) {
            this.customConnectinList = customConnectinList;
        }
    }
}
