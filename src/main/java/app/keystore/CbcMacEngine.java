package app.keystore;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Wraps the CBC-MAC block cipher MAC with a MAC length and padding
 * selected by the mode byte.
 */
public class CbcMacEngine extends SignatureEngine
{
  public BlockCipherPadding padding;
  public Mac mac;
  public short macSizeBits;
  public boolean initialised;
  public byte mode;

  /**
   * Create a new engine with the specified mode. Modes 1 to 8 select a
   * 32- or 64-bit MAC with no, zero-byte, ISO 7816-4 or PKCS#7 padding;
   * mode 18 selects a 128-bit MAC without padding.
   */
  public CbcMacEngine(byte theMode)
  {
    // Any mode other than 1 to 8 or 18 is rejected with reason code 3. Odd modes 1 to 7 give a
    // 4-byte MAC, even modes 2 to 8 an 8-byte MAC.
    mode = theMode;
    switch(mode)
    {
      case 1:
      {
        macSizeBits = 32;
        padding = null;
        break;
      }
      case 2:
      {
        macSizeBits = 64;
        padding = null;
        break;
      }
      case 3:
      {
        macSizeBits = 32;
        padding = new ZeroBytePadding();
        break;
      }
      case 4:
      {
        macSizeBits = 64;
        padding = new ZeroBytePadding();
        break;
      }
      case 5:
      {
        macSizeBits = 32;
        padding = new ISO7816d4Padding();
        break;
      }
      case 6:
      {
        macSizeBits = 64;
        padding = new ISO7816d4Padding();
        break;
      }
      case 7:
      {
        macSizeBits = 32;
        padding = new PKCS7Padding();
        break;
      }
      case 8:
      {
        macSizeBits = 64;
        padding = new PKCS7Padding();
        break;
      }
      case 18:
      {
        // A 128-bit MAC needs a 16-byte cipher block, which is why init expects a 16-byte IV only
        // in this mode.
        macSizeBits = 128;
        padding = null;
        break;
      }
      default:
      {
        ApduException.throwError((short)3);
      }
    }//end switch
  }//end constructor

  /**
   * Generate the CBC-MAC of the message.
   * @param input			Byte buffer containing the message.
   * @param inOff			Offset of the message in the buffer.
   * @param inLen			Length of the message.
   * @param output			Byte buffer to store the MAC in.
   * @param outOff			Offset in the output buffer where the
   *					MAC is stored.
   *
   * @return				The number of bytes comprising the MAC.
   *
   * @exception ApduException		with the following reason codes:
   *					- 4 if not initialised.
   *					- 5 if the mode is 1 or 2 and
   *					  inLen % 8 != 0.
   */
  @Override
  public short doFinal(byte[] input, short inOff, short inLen, byte[] output, short outOff) throws ApduException
  {
    if(!initialised) ApduException.throwError((short)4);
    // Modes 1 and 2 have no padding, so the message must be whole 8-byte blocks: 16 bytes pass, 15
    // fail with code 5. Only this call's input is checked, not data given earlier through
    // update().
    if((mode==2 || mode==1) && inLen%8!=0) ApduException.throwError((short)5);
    mac.update(input,inOff,inLen);
    // The returned length is the MAC size, for example 8 in mode 2, and output must have room for
    // it at outOff.
    short length = (short)mac.doFinal(output,outOff);
    // The reset starts the next message from the key and IV set by init.
    mac.reset();
    return length;
  }

  /**
   * Get the byte length of the message authentication code produced by this
   * engine instance.
   *
   * @return				The byte length of the MAC.
   *
   * @exception ApduException		with the following reason codes:
   *					- 4 if not initialised.
   */
  @Override
  public short getMacSize() throws ApduException
  {
    if(!initialised) ApduException.throwError((short)4);
    // This is macSizeBits / 8: 4, 8 or 16 bytes.
    return (short)mac.getMacSize();
  }

  /**
   * Initialise the engine with a block cipher key and an 8-byte IV
   * (16 bytes in mode 18).
   *
   * @param cipher			The key; must be a BlockCipherAdapter.
   * @param bOff			Not used.
   * @param IV				The IV
   * @param ivOff			Offset to IV
   * @param ivLength			Length of IV
   *
   * @exception ApduException		with the following reason codes:
   *					- 2 if the key is null or not set.
   *					- 1 if the key is not a block cipher
   *					  key or ivLength is not 8
   *					  (16 in mode 18).
   */
  @Override
  public void init(SlotCipherRef cipher, byte bOff, byte[] IV, short ivOff, short ivLength) throws ApduException
  {
    if(cipher == null) ApduException.throwError((short)2);
    if(!cipher.hasKey()) ApduException.throwError((short)2);
    if(!(cipher instanceof BlockCipherAdapter)) ApduException.throwError((short)1);
    // The IV length must match the cipher block: 8 bytes in modes 1 to 8 and 16 in mode 18. A
    // 12-byte IV is always rejected.
    if(ivLength != (mode == 18 ? 16 : 8)) ApduException.throwError((short)1);
    BlockCipherAdapter key = (BlockCipherAdapter)cipher;
    // Each init builds a new MAC, so data from earlier update() calls is discarded.
    mac = new CBCBlockCipherMac(key.createCipher(),macSizeBits,padding);
    mac.init(new ParametersWithIV(key.getKeyParameters(),IV,ivOff,ivLength));
    initialised = true;
  }

  /**
   * Initialise the engine with a block cipher key.
   *
   * @param cipher			The key; must be a BlockCipherAdapter.
   * @param bOff			Not used.
   *
   * @exception ApduException		with the following reason codes:
   *					- 2 if the key is null or not set.
   *					- 1 if the key is not a block cipher key.
   */
  @Override
  public void init(SlotCipherRef cipher, byte bOff) throws ApduException
  {
    if(cipher == null) ApduException.throwError((short)2);
    if(!cipher.hasKey()) ApduException.throwError((short)2);
    if(!(cipher instanceof BlockCipherAdapter)) ApduException.throwError((short)1);
    BlockCipherAdapter key = (BlockCipherAdapter)cipher;
    mac = new CBCBlockCipherMac(key.createCipher(),macSizeBits,padding);
    mac.init(key.getKeyParameters());
    initialised = true;
  }

  /**
   * Generate the CBC-MAC of the message and compare it to the
   * authentication code at the given offset, over the length of the
   * generated MAC.
   *
   * @param message			Buffer containing the message
   * @param msgOff			Index of the first message byte
   * @param msgLength			Length of message
   * @param authcode			Buffer containing the authentication
   *					code to compare with
   * @param authOff			Index of the first authentication code byte
   * @param authLength			Length of the authentication code
   *
   * @return				True if the generated MAC is identical
   *					to the one in the authcode buffer.
   *
   * @exception ApduException		with the following reason codes:
   *					- 4 if not initialised.
   *					- 5 if the mode is 1 or 2 and
   *					  msgLength % 8 != 0.
   */
  @Override
  public boolean verify(byte[] message, short msgOff, short msgLength, byte[] authcode, short authOff, short authLength) throws ApduException
  {
    if(!initialised) ApduException.throwError((short)4);
    // The same whole-block rule as doFinal applies to unpadded modes 1 and 2.
    if((mode==2 || mode==1) && msgLength%8!=0) ApduException.throwError((short)5);
    mac.update(message,msgOff,msgLength);
    // The buffer size follows the configured MAC size, for example 8 bytes in mode 6.
    byte[] mac2 = Memory.allocate((short)(macSizeBits/8),(byte)1);
    mac.doFinal(mac2,(short)0);
    mac.reset();
    short newMacOff = 0;
    short newMacLength = (short)mac2.length;
    // Only as many bytes as the generated MAC are compared, starting at authOff, so authcode must
    // hold at least that many.
    short result = ArrayOps.compareBytes(mac2,newMacOff,authcode,authOff,newMacLength);
    return (result==0);
  }

  /**
   * Return the mode byte this engine was created with.
   * @return The mode byte value.
   */
  @Override
  public byte getMode()
  {
    return mode;
  }

  /**
   * Add to the message block. 
   *
   * @param message			Buffer containing a byte
   * 					array of message bytes
   * @param msgOffset			Index of the first message byte
   * @param msgLength			Length of message
   *
   * @exception ApduException		with the following reason codes:
   *					- 4 if not initialised.
   */
  @Override
  public void update(byte[] message, short msgOffset, short msgLength) throws ApduException
  {
    // Data added here stays in the MAC until doFinal or verify completes the message.
    if(!initialised) ApduException.throwError((short)4);
    mac.update(message,msgOffset,msgLength);
  }
}//end class
