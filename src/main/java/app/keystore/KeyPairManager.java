/*
 * Generates asymmetric key pairs with Bouncy Castle and stores the two halves in holder objects:
 * the public key goes to a CipherContext and the private key to a CipherSlot. An instance is built
 * either from a key type and size, or from existing holders whose component types are mapped back
 * to a key type. generate() runs initSlots to create any missing holder, then initGenerator to
 * build the parameters, then hands each half to its holder through KeyPairReceiver. The key type
 * selects the generator: 3 uses DSA, 1 and 2 use RSA, and 4 and 5 use elliptic curves.
 */
package app.keystore;

import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;

public final class KeyPairManager {
    public CipherSlot cipherSlot;
    public CipherContext cipherContext;
    public KeyGenerationParameters keyGenParams;
    public AsymmetricCipherKeyPairGenerator keyPairGenerator;
    public byte keyType;
    public short keySize;

    /**
     * One random source, shared by every parameter builder and passed on to the generators through
     * keyGenParams.
     */
    public SecureRandom random = new SecureRandom();

    /**
     * Both holders are created here through initSlots, sized by keySize; a key type that initSlots
     * does not handle raises status 3.
     */
    public KeyPairManager(byte keyType, short keySize)
            throws ApduException
    {
        this.keyType = keyType;
        this.keySize = keySize;
        initSlots();
    }

    /**
     * At least one holder must be given, and each holder that is given must implement
     * KeyPairReceiver, or status 1 is raised. The slot's type is mapped last, so it decides the
     * key type: context type 4 with slot type 6 gives key type 2. keySize stays 0 here, so
     * initSlots later takes the size from the context.
     */
    public KeyPairManager(CipherContext context, CipherSlot slot)
            throws ApduException
    {
        if (context == null && slot == null) {
            ApduException.throwApdu((short) 1);
        }
        if (context != null && !(context instanceof KeyPairReceiver)) {
            ApduException.throwApdu((short) 1);
        }
        cipherContext = context;
        if (context != null) {
            mapKeyType(context.getType());
        }
        if (slot != null && !(slot instanceof KeyPairReceiver)) {
            ApduException.throwApdu((short) 1);
        }
        cipherSlot = slot;
        if (slot != null) {
            mapKeyType(slot.getType());
        }
    }


    // Maps a key component type to its key pair type; unknown types leave it unchanged
    private void mapKeyType(byte contextType) {
        switch (contextType) {
            case 4:
            case 5:
                keyType = 1;
                break;
            case 6:
                keyType = 2;
                break;
            case 7:
            case 8:
                keyType = 3;
                break;
            case 9:
            case 10:
                keyType = 4;
                break;
            case 11:
            case 12:
                keyType = 5;
                break;
        }
    }


    /**
     * When a context exists, it supplies the parameters through a DsaKeyBase cast, whatever the
     * key type; only null parameters fall through to the per-algorithm builders.
     */
    private void initGenerator()
    {
        if (cipherContext != null) {
            keyGenParams = ((DsaKeyBase) cipherContext).createKeyGenParams(random);
        }

        switch (keyType) {
            case 3:
                // A DSA size must be a multiple of 64 from 512 to 1024: 768 passes, while 800
                // raises status 1.
                if ((keySize < 512) || (keySize > 1024) || ((keySize % 64) != 0)) {
                    ApduException.throwApdu((short) 1);
                }
                if (keyGenParams == null) {
                    keyGenParams = DsaKeyHolder.createDsaParams(keySize, random);
                }
                keyPairGenerator = new DSAKeyPairGenerator();
                break;
            case 1:
            case 2:
                if (keyGenParams == null) {
                    keyGenParams = KeyGenFactory.createRsaParams(keySize, random);
                }
                keyPairGenerator = new RSAKeyPairGenerator();
                break;
            case 4:
            case 5:
                if (keyGenParams == null) {
                    keyGenParams = EcDomainHolder.keyGenerationParameters(keyType, keySize, random);
                }
                keyPairGenerator = new ECKeyPairGenerator();
                break;
            default:
                ApduException.throwApdu((short) 3);
                break;
        }

        // The generator must be initialised here before generate() calls generateKeyPair.
        keyPairGenerator.init(keyGenParams);
    }

    /**
     * Holders that already exist are kept. Only a missing holder is created by SlotByteEngine,
     * with the component type that matches the key type. Key type 4 gives a context of type 9 and
     * a slot of type 10, which is the reverse of mapKeyType.
     */
    private void initSlots() {
        // Component types of the two key halves for the current key type
        int slotType = 5;
        int contextType = 4;
        switch (keyType) {
            case 3:
                slotType = 8;
                contextType = 7;
                break;
            case 1:
                slotType = 5;
                contextType = 4;
                break;
            case 2:
                slotType = 6;
                contextType = 4;
                break;
            case 4:
                slotType = 10;
                contextType = 9;
                break;
            case 5:
                slotType = 12;
                contextType = 11;
                break;
            default:
                ApduException.throwApdu((short) 3);
                slotType = 0;
                contextType = 0;
                break;
        }

        // A zero size is taken from an existing context, so that a newly created slot matches the
        // context's size.
        if ((cipherContext != null) && (keySize == 0)) {
            keySize = cipherContext.getSize();
        }

        if (cipherContext == null) {
            cipherContext = (CipherContext) SlotByteEngine.createSlot((byte) contextType, keySize, false);
        }
        if (cipherSlot == null) {
            cipherSlot = (CipherSlot) SlotByteEngine.createSlot((byte) slotType, keySize, false);
        }
    }


    public final void generate()
            throws ApduException
    {
        initSlots();
        initGenerator();
        // The casts that follow need both holders to implement KeyPairReceiver; the public half
        // goes to the context and the private half to the slot.
        AsymmetricCipherKeyPair keyPair = keyPairGenerator.generateKeyPair();
        ((KeyPairReceiver) cipherContext).setKey(keyPair.getPublic());
        ((KeyPairReceiver) cipherSlot).setKey(keyPair.getPrivate());
    }


    public CipherContext getCipherContext() {
        return cipherContext;
    }


    public CipherSlot getCipherSlot() {
        return cipherSlot;
    }
}
