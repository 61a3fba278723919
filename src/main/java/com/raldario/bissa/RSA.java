package com.raldario.bissa;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;

public class RSA {

    private BigInteger NEGONE = new BigInteger("-1");
    protected BigInteger publicKey;
    protected BigInteger privateKey;
    protected BigInteger modulus = new BigInteger("-1");


    /**
     *Encrypts a plain text message using RSA algorithm
     *@param hexStr is hexadecimal string whose integer equivalent is the message to be encrypted.
     *@return BigInteger c, the encrypted version of the message.
     */

    public BigInteger encrypt(String hexStr) {

        BigInteger message = new BigInteger(hexStr, 16);

        //Ensures that the message being encrypted will actually fit into the modulus.
        try {
            if (publicKey.compareTo(NEGONE) == 0 || modulus.compareTo(NEGONE) == 0) {
                throw new Exception("No RSA keys have been set.\nLoad keys either by setting them manually with the setRSAKeys() method or\n"
                        +"by invoking generateRSAKeys( BigInteger message ) or generateRSAKeys( int bitStrength )");
            } else if (message.compareTo(modulus) != -1) {
                throw new Exception("Message exceeds size of specified modulus.\n"
                        +"Modulus size must exceed message size. RSA Encryption failed.");
            }
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }

        return message.modPow(publicKey, modulus);
    }

    /**
     *Decrypts a ciphertext message using RSA algorithm
     *@param c is BigInteger
     *@return Decrypted integer to hexadecimal String
     */

    public String decrypt(BigInteger c) {

        //Ensures that necessary keys have been set
        try {
            if (privateKey.compareTo(NEGONE) == 0 || modulus.compareTo(NEGONE) == 0) {
                throw new Exception("No RSA keys have been set.\nLoad keys either by setting them manually with the setRSAKeys() method or\n"
                        +"by invoking generateRSAKeys( BigInteger message ) or generateRSAKeys( int bitStrength )");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return c.modPow(privateKey, modulus).toString(16);
    }


    /**
     *Decrypts a ciphertext message using RSA algorithm.
     *@param encryptedMessage, privateString and modulusString all are String encoded with Base64
     *@return decrypted message as hexadecimal String.
     *@throws IOException
     */

    public String decrypt(String encryptedMessage,String privateString, String modulusString) throws IOException {

        BigInteger c = new BigInteger(Base64.decode(encryptedMessage, Base64.DEFAULT));

        privateKey = new BigInteger(Base64.decode(privateString, Base64.DEFAULT));
        this.modulus = new BigInteger(Base64.decode(modulusString, Base64.DEFAULT));

        //Ensures that necessary keys have been set
        try {
            if (privateKey.compareTo(NEGONE) == 0 || this.modulus.compareTo(NEGONE) == 0) {
                throw new Exception("No RSA keys have been set.\nLoad keys either by setting them manually with the setRSAKeys() method or\n"
                        +"by invoking generateRSAKeys( BigInteger message ) or generateRSAKeys( int bitStrength )");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return c.modPow(privateKey, this.modulus).toString(16);

   }


    /**
     * Sets the necessary values to perform RSA encryption.
     *@param publicKey Exponent used for encryption.
     *@param privateKey Exponent used for decryption.
     *@param modulus Number representing upper bound of information that can be encrypted.
     */

    public void setRSAKeys(BigInteger publicKey, BigInteger privateKey, BigInteger modulus) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.modulus = modulus;
    }

    /**
     * Gets the value of privateKey
     * <p>Useful method to display keys used for encryption</p>
     * @return RSA's privateKey
     */
    protected BigInteger getPrivateKey() {
        return privateKey;
    }

    /**
     * Gets the value of publicKey
     * <p>Useful method to display keys used for encryption</p>
     * @return RSA's publicKey
     */
    protected BigInteger getPublicKey() {
        return publicKey;
    }

    /**
     * Gets the value of modulus
     * <p>Useful method to display global variables used for encryption</p>
     * @return RSA's modulus
     */
    protected BigInteger getModulus() {
        return modulus;
    }

}
