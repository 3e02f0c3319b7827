package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class NextGenCredential$KeyAuthorizationOptions extends GeneratedMessageLite<NextGenCredential$KeyAuthorizationOptions, NextGenCredential$KeyAuthorizationOptions.Builder> implements NextGenCredential$KeyAuthorizationOptionsOrBuilder {
  public static final int ACCESSCODEREQUIREDBYKEY_FIELD_NUMBER = 2;
  private boolean accessCodeRequiredByKey_;
  public static final int OVERRIDEDEVICEACCESSCODEREQUIRED_FIELD_NUMBER = 3;
  private boolean overrideDeviceAccessCodeRequired_;
  public static final int OVERRIDEDEVICEACCESSHOURS_FIELD_NUMBER = 1;
  private boolean overrideDeviceAccessHours_;
  private static final NextGenCredential$KeyAuthorizationOptions DEFAULT_INSTANCE;

  private NextGenCredential$KeyAuthorizationOptions() {
  }

  public static final class Builder extends GeneratedMessageLite.Builder<NextGenCredential$KeyAuthorizationOptions, NextGenCredential$KeyAuthorizationOptions.Builder> implements NextGenCredential$KeyAuthorizationOptionsOrBuilder {
    private Builder() {
      super(NextGenCredential$KeyAuthorizationOptions.DEFAULT_INSTANCE);
    }

    public final boolean getOverrideDeviceAccessHours() {
      return ((NextGenCredential$KeyAuthorizationOptions) instance).getOverrideDeviceAccessHours();
    }

    public final boolean getAccessCodeRequiredByKey() {
      return ((NextGenCredential$KeyAuthorizationOptions) instance).getAccessCodeRequiredByKey();
    }

    public final boolean getOverrideDeviceAccessCodeRequired() {
      return ((NextGenCredential$KeyAuthorizationOptions) instance).getOverrideDeviceAccessCodeRequired();
    }

    public final NextGenCredential$KeyAuthorizationOptions.Builder setOverrideDeviceAccessHours(boolean value) {
      copyOnWrite();
      ((NextGenCredential$KeyAuthorizationOptions) instance).setOverrideDeviceAccessHours(value);
      return this;
    }

    public final NextGenCredential$KeyAuthorizationOptions.Builder clearOverrideDeviceAccessHours() {
      copyOnWrite();
      ((NextGenCredential$KeyAuthorizationOptions) instance).clearOverrideDeviceAccessHours();
      return this;
    }

    public final NextGenCredential$KeyAuthorizationOptions.Builder setAccessCodeRequiredByKey(boolean value) {
      copyOnWrite();
      ((NextGenCredential$KeyAuthorizationOptions) instance).setAccessCodeRequiredByKey(value);
      return this;
    }

    public final NextGenCredential$KeyAuthorizationOptions.Builder clearAccessCodeRequiredByKey() {
      copyOnWrite();
      ((NextGenCredential$KeyAuthorizationOptions) instance).clearAccessCodeRequiredByKey();
      return this;
    }

    public final NextGenCredential$KeyAuthorizationOptions.Builder setOverrideDeviceAccessCodeRequired(boolean value) {
      copyOnWrite();
      ((NextGenCredential$KeyAuthorizationOptions) instance).setOverrideDeviceAccessCodeRequired(value);
      return this;
    }

    public final NextGenCredential$KeyAuthorizationOptions.Builder clearOverrideDeviceAccessCodeRequired() {
      copyOnWrite();
      ((NextGenCredential$KeyAuthorizationOptions) instance).clearOverrideDeviceAccessCodeRequired();
      return this;
    }
  }

  protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new NextGenCredential$KeyAuthorizationOptions();
      }

      case NEW_BUILDER: {
        return new Builder();
      }

      case BUILD_MESSAGE_INFO: {
          Object[] objects=new Object[] { "overrideDeviceAccessHours_", "accessCodeRequiredByKey_", "overrideDeviceAccessCodeRequired_" };
          String info=
            "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0007\u0002\u0007\u0003\u0007";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }

      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }

      case GET_PARSER: {
          com.google.protobuf.Parser<NextGenCredential$KeyAuthorizationOptions> parser=PARSER;
        if(parser==null) {
          Class clazz= NextGenCredential$KeyAuthorizationOptions.class;
          synchronized(clazz) {
            parser=PARSER;
            if(parser==null) {
              PARSER=parser=new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<NextGenCredential$KeyAuthorizationOptions>(DEFAULT_INSTANCE);
            }
          }
        }
        return parser;
      }

      case GET_MEMOIZED_IS_INITIALIZED: {
        return Byte.valueOf((byte) 1);
      }

      case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
      }
    }

    throw new UnsupportedOperationException();
  }

  static {
    NextGenCredential$KeyAuthorizationOptions defaultInstance=new NextGenCredential$KeyAuthorizationOptions();
    DEFAULT_INSTANCE=defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(NextGenCredential$KeyAuthorizationOptions.class, defaultInstance);
  }

  private void setOverrideDeviceAccessHours(boolean value)
  {
      overrideDeviceAccessHours_=value;
  }

  private void clearOverrideDeviceAccessHours()
  {
      overrideDeviceAccessHours_=false;
  }

  private void setAccessCodeRequiredByKey(boolean value)
  {
      accessCodeRequiredByKey_=value;
  }

  private void clearAccessCodeRequiredByKey()
  {
      accessCodeRequiredByKey_=false;
  }

  private void setOverrideDeviceAccessCodeRequired(boolean value)
  {
      overrideDeviceAccessCodeRequired_=value;
  }

  private void clearOverrideDeviceAccessCodeRequired()
  {
      overrideDeviceAccessCodeRequired_=false;
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(ByteBuffer data, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(ByteString data, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(byte[] data, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(InputStream input) throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(InputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseDelimitedFrom(InputStream input) throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseDelimitedFrom(InputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }

  public static NextGenCredential$KeyAuthorizationOptions parseFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder(NextGenCredential$KeyAuthorizationOptions prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static NextGenCredential$KeyAuthorizationOptions getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<NextGenCredential$KeyAuthorizationOptions> PARSER;

  public final boolean getOverrideDeviceAccessHours() {
    return this.overrideDeviceAccessHours_;
  }

  public final boolean getAccessCodeRequiredByKey() {
    return this.accessCodeRequiredByKey_;
  }

  public final boolean getOverrideDeviceAccessCodeRequired() {
    return this.overrideDeviceAccessCodeRequired_;
  }

  public static Parser<NextGenCredential$KeyAuthorizationOptions> parser() {
      return DEFAULT_INSTANCE.getParserForType();
  }

  public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
}
