package app.keystore;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

public abstract class EcDomainHolder extends DsaKeyBase implements CardIO {
    /**
     * Buffers hold, in order, coefficient a, coefficient b, the uncompressed generator point, the
     * order n and the prime p; p is only filled for prime curves.
     */
    public KeyBuffer x0 = new KeyBuffer();
    public KeyBuffer x1 = new KeyBuffer();
    public KeyBuffer g = new KeyBuffer();
    public KeyBuffer q = new KeyBuffer();
    public KeyBuffer p = new KeyBuffer();
    /**
     * Cofactor; j records that it has been set, because any short value, zero included, could be a
     * stored cofactor.
     */
    public short h;
    public boolean j;
    /**
     * Reduction exponents of a binary curve; when p is unset, a nonzero k1 is what lets isComplete
     * accept the parameters.
     */
    public short k1;
    public short k2;
    public short k3;

    public EcDomainHolder(byte type, short fieldSize) {
        this.fieldSize = fieldSize;
        this.type = type;
        setDomainParameters(curveParameters(type, fieldSize));
    }

    public EcDomainHolder(ECKeyParameters keyParams) {
        boolean isPrivate = keyParams.isPrivate();
        // F2m curves get the binary-field codes; every other curve gets the prime-field codes.
        boolean isF2m = keyParams.getParameters().getCurve() instanceof ECCurve.F2m;
        // 9/10: binary-field public/private, 11/12: prime-field public/private
        this.type = isPrivate ? isF2m ? (byte) 10 : 12 : isF2m ? (byte) 9 : 11;
        this.fieldSize = (short) keyParams.getParameters().getCurve().getFieldSize();
        setDomainParameters(keyParams.getParameters());
    }

    /**
     * Maps a field size to a SEC r1 curve name. For example, type 11 with 192 gives secp192r1 and
     * type 9 with 163 gives sect163r1. A prime size with a binary type, a binary size with a prime
     * type, or an unlisted size signals status 1.
     */
    public static ECDomainParameters curveParameters(byte type, short fieldSize) {
        String curveName = "";
        switch (fieldSize) {
        case 112:
        case 128:
        case 160:
        case 192:
        case 256:
            if (type != 12 & type != 11) ApduException.throwStatus((short) 1);
            curveName = "secp" + fieldSize + "r1";
            break;
        case 113:
        case 131:
        case 163:
        case 193:
            if (type != 10 & type != 9) ApduException.throwStatus((short) 1);
            curveName = "sect" + fieldSize + "r1";
            break;
        default:
            ApduException.throwStatus((short) 1);
        }
        X9ECParameters params = SECNamedCurves.getByName(curveName);
        return new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH(), params.getSeed());
    }

    public static KeyGenerationParameters keyGenerationParameters(byte type, short fieldSize, SecureRandom random) {
        // Only type 5 selects prime code 11; every other type selects binary code 9. So type 5
        // with 256 yields secp256r1, while any other type with 256 fails the binary check with
        // status 1.
        byte ecType = type == 5 ? (byte) 11 : 9;
        return new ECKeyGenerationParameters(curveParameters(ecType, fieldSize), random);
    }

    public boolean isComplete() {
        // Requires a, b, generator, order and a set cofactor, plus either p for a prime curve or a
        // nonzero k1 for a binary curve.
        return this.x0.isInitialized() && this.x1.isInitialized() && this.g.isInitialized() && this.q.isInitialized() && this.j && (this.p.isInitialized() || this.k1 != 0);
    }

    @Override
    public void setStatus(short status) {
        // Storing the cofactor also marks it present, which isComplete and getLength depend on.
        this.h = status;
        this.j = true;
    }

    /**
     * The CardIO accessors map onto fixed buffers: readLong and readRange use a, readShort and
     * readBytes use b, readInt and writeBuffer use the generator, readUnsigned and writeRange use
     * the order, and readLength and writeBytes use p.
     */
    @Override
    public short readShort(byte[] buffer, short offset) throws ApduException {
        return this.x1.copyTo(buffer, offset);
    }

    @Override
    public short readLength(byte[] buffer, short offset) throws ApduException {
        return this.p.copyTo(buffer, offset);
    }

    @Override
    public void setLength(short length) throws ApduException {
        // Sets one reduction exponent with k2 and k3 zero, the trinomial form of the F2m curve.
        writeTriple(length, (short) 0, (short) 0);
    }

    @Override
    public short getLength() throws ApduException {
        // Signals status 2 until a cofactor has been set, so an unset default is never returned as
        // a cofactor.
        if (!this.j) ApduException.throwStatus((short) 2);
        return this.h;
    }

    @Override
    public void writeBytes(byte[] data, short offset, short length) throws ApduException {
        this.p.load(data, offset, length);
    }

    @Override
    public void readBytes(byte[] buffer, short offset, short length) throws ApduException {
        this.x1.load(buffer, offset, length);
    }

    @Override
    public short readUnsigned(byte[] buffer, short offset) throws ApduException {
        return this.q.copyTo(buffer, offset);
    }

    @Override
    public void writeBuffer(byte[] data, short offset, short length) throws ApduException {
        this.g.load(data, offset, length);
    }

    @Override
    public short readLong(byte[] buffer, short offset) throws ApduException {
        return this.x0.copyTo(buffer, offset);
    }

    @Override
    public short readInt(byte[] buffer, short offset) throws ApduException {
        return this.g.copyTo(buffer, offset);
    }

    @Override
    public void writeTriple(short k1, short k2, short k3) throws ApduException {
        this.k1 = k1;
        this.k2 = k2;
        this.k3 = k3;
    }

    @Override
    public void writeRange(byte[] data, short offset, short length) throws ApduException {
        this.q.load(data, offset, length);
    }

    @Override
    public void readRange(byte[] buffer, short offset, short length) throws ApduException {
        this.x0.load(buffer, offset, length);
    }

    public ECDomainParameters toDomainParameters() {
        // Signals status 2 unless complete; when p is set the prime branch is chosen even if k1 is
        // also nonzero.
        if (!isComplete()) ApduException.throwStatus((short) 2);
        ECDomainParameters params;
        if (this.p.isInitialized()) {
            ECCurve.Fp curve = new ECCurve.Fp(this.p.toBigInteger(), this.x0.toBigInteger(), this.x1.toBigInteger());
            // The generator bytes are decoded as a point on the rebuilt curve, so they must be a
            // valid encoding for it, such as the uncompressed form setDomainParameters stores.
            params = new ECDomainParameters(curve, curve.decodePoint(this.g.toByteArray((byte) 1)), this.q.toBigInteger(), BigInteger.valueOf(this.h));
        } else {
            // The degree comes from fieldSize, and order and cofactor are passed to the curve as
            // well as to the domain parameters.
            ECCurve.F2m curve = new ECCurve.F2m(this.fieldSize, this.k1, this.k2, this.k3, this.x0.toBigInteger(), this.x1.toBigInteger(), this.q.toBigInteger(), BigInteger.valueOf(this.h));
            params = new ECDomainParameters(curve, curve.decodePoint(this.g.toByteArray((byte) 1)), this.q.toBigInteger(), BigInteger.valueOf(this.h));
        }
        return params;
    }

    public final void setDomainParameters(ECDomainParameters params) {
        this.x0.setBigInteger(params.getCurve().getA().toBigInteger());
        this.x1.setBigInteger(params.getCurve().getB().toBigInteger());
        this.g.setBytes(params.getG().getEncoded(false));
        this.q.setBigInteger(params.getN());
        setStatus(params.getH().shortValue());
        // Prime curves record p; binary curves record k1 to k3 instead, narrowed to short.
        if (params.getCurve() instanceof ECCurve.Fp) {
            ECCurve.Fp fp = (ECCurve.Fp) params.getCurve();
            this.p.setBigInteger(fp.getQ());
        } else {
            ECCurve.F2m nonfp = (ECCurve.F2m) params.getCurve();
            writeTriple((short) nonfp.getK1(), (short) nonfp.getK2(), (short) nonfp.getK3());
        }
    }

    @Override
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        // Uses the named curve for this type and field size only while the stored parameters are
        // incomplete.
        return isComplete() ? new ECKeyGenerationParameters(toDomainParameters(), random) : new ECKeyGenerationParameters(curveParameters(this.type, this.fieldSize), random);
    }

    @Override
    public void clear() {
        this.x0.clear();
        this.x1.clear();
        this.g.clear();
        this.q.clear();
        this.p.clear();
        this.h = 0;
        this.k1 = 0;
        this.k2 = 0;
        this.k3 = 0;
    }
}
