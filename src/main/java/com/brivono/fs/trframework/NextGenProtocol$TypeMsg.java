package com.brivono.fs.trframework;

import com.google.protobuf.Internal;

/**
 * Protobuf enum {@code TypeMsg}: the message type of a protocol frame.
 * Command types are followed by their matching response type.
 */
public enum NextGenProtocol$TypeMsg
        implements Internal.EnumLite {
    ReservedTypeMsg(0),
    /**
     * <p>
     * Electronically Connect command
     * </p>
     */
    ConnectCommandInEccModeTypeMsg(128),
    /**
     * <p>
     * Electronically Connect response
     * </p>
     */
    ConnectResponseInEccModeTypeMsg(129),
    AuthorizeWithUserPinCodeCommandInEccModeTypeMsg(130),
    AuthorizeWithUserPinCodeResponseInEccModeTypeMsg(131),
    AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg(132),
    AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg(133),
    /**
     *
     * <pre>
     * Provide new public key to end-device for next authorization
     * </pre>
     */
    UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg(134),
    UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg(135),
    ProcessLegacyDeviceCommandTypeMsg(136),
    ProcessLegacyDeviceResponseTypeMsg(137),
    ReservedForFinalTester1Msg(144),
    ReservedForFinalTester2Msg(145),
    RequestDevicePublicInfoCommandTypeMsg(146),
    RequestDevicePublicInfoResponseTypeMsg(147),
    ProvisionDeviceWithNewPayloadCommandTypeMsg(148),
    ProvisionDeviceWithNewPayloadResponseTypeMsg(149),
    AuthenticateDeviceInBaseModeCommandTypeMsg(150),
    AuthenticateDeviceInBaseModeResponseTypeMsg(151),
    UNRECOGNIZED(-1),
    ;

    public static final int ReservedTypeMsg_VALUE = 0;
    /**
     * <p>
     * Electronically Connect command
     * </p>
     */
    public static final int ConnectCommandInEccModeTypeMsg_VALUE = 128;
    /**
     * <p>
     * Electronically Connect response
     * </p>
     */
    public static final int ConnectResponseInEccModeTypeMsg_VALUE = 129;
    public static final int AuthorizeWithUserPinCodeCommandInEccModeTypeMsg_VALUE = 130;
    public static final int AuthorizeWithUserPinCodeResponseInEccModeTypeMsg_VALUE = 131;
    public static final int AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg_VALUE = 132;
    public static final int AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg_VALUE = 133;
    /**
     *
     * <pre>
     * Provide new public key to end-device for next authorization
     * </pre>
     */
    public static final int UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg_VALUE = 134;
    public static final int UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg_VALUE = 135;
    public static final int ProcessLegacyDeviceCommandTypeMsg_VALUE = 136;
    public static final int ProcessLegacyDeviceResponseTypeMsg_VALUE = 137;
    public static final int ReservedForFinalTester1Msg_VALUE = 144;
    public static final int ReservedForFinalTester2Msg_VALUE = 145;
    public static final int RequestDevicePublicInfoCommandTypeMsg_VALUE = 146;
    public static final int RequestDevicePublicInfoResponseTypeMsg_VALUE = 147;
    public static final int ProvisionDeviceWithNewPayloadCommandTypeMsg_VALUE = 148;
    public static final int ProvisionDeviceWithNewPayloadResponseTypeMsg_VALUE = 149;
    public static final int AuthenticateDeviceInBaseModeCommandTypeMsg_VALUE = 150;
    public static final int AuthenticateDeviceInBaseModeResponseTypeMsg_VALUE = 151;


    @Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static NextGenProtocol$TypeMsg valueOf(int value) {
      return forNumber(value);
    }

    public static NextGenProtocol$TypeMsg forNumber(int value) {
      switch (value) {
        case 0: return ReservedTypeMsg;
        case 128: return ConnectCommandInEccModeTypeMsg;
        case 129: return ConnectResponseInEccModeTypeMsg;
        case 130: return AuthorizeWithUserPinCodeCommandInEccModeTypeMsg;
        case 131: return AuthorizeWithUserPinCodeResponseInEccModeTypeMsg;
        case 132: return AuthorizeWithDeviceModuleCodeCommandInEccModeTypeMsg;
        case 133: return AuthorizeWithDeviceModuleCodeResponseInEccModeTypeMsg;
        case 134: return UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg;
        case 135: return UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg;
        case 136: return ProcessLegacyDeviceCommandTypeMsg;
        case 137: return ProcessLegacyDeviceResponseTypeMsg;
        case 144: return ReservedForFinalTester1Msg;
        case 145: return ReservedForFinalTester2Msg;
        case 146: return RequestDevicePublicInfoCommandTypeMsg;
        case 147: return RequestDevicePublicInfoResponseTypeMsg;
        case 148: return ProvisionDeviceWithNewPayloadCommandTypeMsg;
        case 149: return ProvisionDeviceWithNewPayloadResponseTypeMsg;
        case 150: return AuthenticateDeviceInBaseModeCommandTypeMsg;
        case 151: return AuthenticateDeviceInBaseModeResponseTypeMsg;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<NextGenProtocol$TypeMsg>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        NextGenProtocol$TypeMsg> internalValueMap =
          new Internal.EnumLiteMap<NextGenProtocol$TypeMsg>() {
            @Override
            public NextGenProtocol$TypeMsg findValueByNumber(int number) {
              return NextGenProtocol$TypeMsg.forNumber(number);
            }
          };

    public static Internal.EnumVerifier
        internalGetVerifier() {
      return NextGenProtocol$TypeMsgVerifier.INSTANCE;
    }

    private static final class NextGenProtocol$TypeMsgVerifier implements
         Internal.EnumVerifier {
      static final Internal.EnumVerifier INSTANCE = new NextGenProtocol$TypeMsgVerifier();
      @java.lang.Override
      public boolean isInRange(int number) {
        return NextGenProtocol$TypeMsg.forNumber(number) != null;
      }
    };

    private final int value;
  
    private NextGenProtocol$TypeMsg(int value) {
      this.value = value;
    }

}
