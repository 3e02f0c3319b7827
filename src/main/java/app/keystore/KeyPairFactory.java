/*
 * Creates a key pair in a KeyStore whose type name is built at run time, and returns only the
 * encoded public key. generatePublicKey loads the keystore, then builds a KeyPairGeneratorSpec
 * that uses the caller's alias and a certificate subject ending with that alias. It then
 * initializes a KeyPairGenerator with the spec and generates the pair. The private key is never
 * handed back by this method.
 */
package app.keystore;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.security.auth.x500.X500Principal;

/**
 * Creates a Public-Private key pair
 */
public class KeyPairFactory {

    /**
     * Built once when the class loads from StringDecoder.decode and three chars, each a constant
     * XORed with a key getter's result, so those getters run at class load.
     */
    public static final String KEY_STORE_TYPE = StringDecoder.decode(
        "",
        (char) (0xc160dc63 ^ XorKeyC.getKey()),
        (char) (0xc160dcc0 ^ XorKeyC.getKey()),
        (char) (0xc160dc9c ^ XorKeyC.getKey())
    );

    /**
     * Private so the class is used only through its static method.
     */
    private KeyPairFactory(){}

    /**
     * Creates a new key pair.
     *
     * @param keyAlias  the alias of the key
     * @return the encoded public key
     */
    public static byte[] generatePublicKey(Context context, String keyAlias)
            throws NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, CertificateException {

        // The keystore type name is produced on each call by StringDecoder.decode. The chars come
        // from three different key getters.
        KeyStore keyStore = KeyStore.getInstance(
            StringDecoder.decode(
                "",
                (char) (0xe2ad92af ^ CharKeyProvider.getKey()),
                (char) (0xc160dc81 ^ XorKeyC.getKey()),
                (char) (0xb6197161 ^ CharKeyOne.getKey())
            )
        );

        // initialize the keystore without an input stream
        keyStore.load(null);

        // the certificate subject is a fixed prefix followed by the alias
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal(
                    StringDecoder.decode(
                        "",
                        (char) (0xc160dcde ^ XorKeyC.getKey()),
                        (char) (0x478fad04 ^ XorKeyD.getKey()),
                        (char) (0xb6197163 ^ CharKeyOne.getKey())
                    ) + keyAlias
                ));


        // The spec fixes the alias and subject; the builder sets nothing else here.
        KeyPairGeneratorSpec spec = builder.build();
        // The first argument is the algorithm name and the second the provider name, as in
        // KeyPairGenerator.getInstance(String, String). An unknown provider raises
        // NoSuchProviderException, which the method declares and passes on to the caller.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
            StringDecoder.decodeText(
                "",
                (char) (0xb61971b9 ^ CharKeyOne.getKey()),
                (char) (0xb6197163 ^ CharKeyOne.getKey())
            ),
            StringDecoder.decode(
                "",
                (char) (0x478fad57 ^ XorKeyD.getKey()),
                (char) (0xb6197198 ^ CharKeyOne.getKey()),
                (char) (0x478fad1f ^ XorKeyD.getKey())
            )
        );

        // Initialization with the spec must come before generateKeyPair, so that the pair is
        // created under keyAlias with the chosen subject.
        keyPairGenerator.initialize(spec);
        KeyPair kp = keyPairGenerator.generateKeyPair();
        // Gives the caller the standard encoded bytes of the public key, not a key object.
        return kp.getPublic().getEncoded();
    }
}
