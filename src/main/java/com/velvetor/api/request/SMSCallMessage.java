/*
 * Holds a target number, an optional caller-ID number and a key, and builds the encrypted SMS text
 * from them. getSmsmessage writes "call" followed by one or two numbers, the form CommandRequest
 * parses, then encrypts it with MessageEncrypt. main decrypts a fixed string with a fixed key and
 * prints both.
 */
package com.velvetor.api.request;

import com.velvetor.encrypt.MessageEncrypt;

public class SMSCallMessage {
    private String msisdn = null;
    private String anumber = null;
    private String smsmessage = null;
    private String privatekey = null;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }


    /**
     * Example: msisdn "555000111" and anumber "555000222" give "call 555000111 555000222" before
     * encryption. Each call encrypts again and overwrites smsmessage.
     */
    public String getSmsmessage() throws NullPointerException {
        if (msisdn == null) {
            throw new NullPointerException("MSISDN missing");
        }
        if (privatekey == null) {
            throw new NullPointerException("Private key missing");
        }

        String msg = "call " + this.getMsisdn();
        if (getAnumber() != null) {  //callerID enabled
            msg = msg + " " + getAnumber();
        }


        MessageEncrypt encrypter = new MessageEncrypt();
        try {
            this.smsmessage = encrypter.encryptString(msg, this.getPrivatekey());
        } catch (Exception e) {
            throw new NullPointerException("Message encryption failed");
        }
        return smsmessage;
    }


    public String getAnumber() {
        return anumber;
    }

    public void setAnumber(String anumber) {
        this.anumber = anumber;
    }

    /**
     * The key can be set from outside but read only inside this class.
     */
    private String getPrivatekey() {
        return privatekey;
    }

    public void setPrivatekey(String privatekey) {
        this.privatekey = privatekey;
    }


    public static void main(String[] argv) throws Exception {

        String enc = "B10A7C878CEBE634869E3ED9540AF807D19EBE17FEE9EC07533208DD1D657822";
        String pw = "YOUR_PRIVATE_KEY";

        MessageEncrypt encrypter = new MessageEncrypt();

        System.out.println("String: " + enc);

        System.out.println("dec: " + encrypter.decryptString(enc, pw));
    }
}
