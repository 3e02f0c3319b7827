package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class NextGenCredential$KeyConfigurationCredential extends GeneratedMessageLite<NextGenCredential$KeyConfigurationCredential, NextGenCredential$KeyConfigurationCredential.Builder> implements NextGenCredential$KeyConfigurationCredentialOrBuilder {
    public static final int ENCRYPTEDKUSERDEVICESECRETKEYBYKCREDENTIALSECRETKEYMETHODECB_FIELD_NUMBER = 2;
    public static final int ENCRYPTEDPINCMACBYKCREDENTIALSECRETKEYMETHODECBMAC_FIELD_NUMBER = 1;
    public static final int EXPIRATIONENDTIME_FIELD_NUMBER = 6;
    public static final int EXPIRATIONSTARTTIME_FIELD_NUMBER = 5;
    public static final int OPTIONS_FIELD_NUMBER = 3;
    private static volatile Parser<NextGenCredential$KeyConfigurationCredential> PARSER = null;
    public static final int TIMEZONEOFFSETINMINUTESFROMGMT_FIELD_NUMBER = 4;
    private static final NextGenCredential$KeyConfigurationCredential DEFAULT_INSTANCE = new NextGenCredential$KeyConfigurationCredential();
    private int encryptedPINCMACByKCredentialSecretKeyMethodECBMAC_;
    private NextGenCredential$DeviceDateTime expirationEndTime_;
    private NextGenCredential$DeviceDateTime expirationStartTime_;
    private NextGenCredential$KeyConfigurationOptions options_;
    private int timezoneOffsetInMinutesFromGMT_;
    private ByteString encryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB_ = ByteString.EMPTY;

    static {
        GeneratedMessageLite.registerDefaultInstance(NextGenCredential$KeyConfigurationCredential.class, DEFAULT_INSTANCE);
    }

    private NextGenCredential$KeyConfigurationCredential() {
    }

    public ByteString getEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB() {
        return this.encryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB_;
    }

    private void setEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB(ByteString value) {
        value.getClass();
        this.encryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB_ = value;
    }

    private void clearEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB() {
        this.encryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB_ = getDefaultInstance().getEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB();
    }

    public int getEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC() {
        return this.encryptedPINCMACByKCredentialSecretKeyMethodECBMAC_;
    }

    private void setEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC(int value) {
        this.encryptedPINCMACByKCredentialSecretKeyMethodECBMAC_ = value;
    }

    private void clearEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC() {
        this.encryptedPINCMACByKCredentialSecretKeyMethodECBMAC_ = 0;
    }

    public boolean hasExpirationEndTime() {
        if (this.expirationEndTime_ != null) {
            return true;
        }
        return false;
    }

    public NextGenCredential$DeviceDateTime getExpirationEndTime() {
        NextGenCredential$DeviceDateTime current = this.expirationEndTime_;
        return current == null ? NextGenCredential$DeviceDateTime.getDefaultInstance() : current;
    }

    private void setExpirationEndTime(NextGenCredential$DeviceDateTime value) {
        value.getClass();
        this.expirationEndTime_ = value;
    }

    private void mergeExpirationEndTime(NextGenCredential$DeviceDateTime value) {
        value.getClass();
        NextGenCredential$DeviceDateTime current = this.expirationEndTime_;
        if (current == null || current == NextGenCredential$DeviceDateTime.getDefaultInstance()) {
            this.expirationEndTime_ = value;
        } else {
            this.expirationEndTime_ = (NextGenCredential$DeviceDateTime) ((NextGenCredential$DeviceDateTime.Builder) NextGenCredential$DeviceDateTime.newBuilder(this.expirationEndTime_).mergeFrom(value)).buildPartial();
        }
    }

    private void clearExpirationEndTime() {
        this.expirationEndTime_ = null;
    }

    public boolean hasExpirationStartTime() {
        if (this.expirationStartTime_ != null) {
            return true;
        }
        return false;
    }

    public NextGenCredential$DeviceDateTime getExpirationStartTime() {
        NextGenCredential$DeviceDateTime current = this.expirationStartTime_;
        return current == null ? NextGenCredential$DeviceDateTime.getDefaultInstance() : current;
    }

    private void setExpirationStartTime(NextGenCredential$DeviceDateTime value) {
        value.getClass();
        this.expirationStartTime_ = value;
    }

    private void mergeExpirationStartTime(NextGenCredential$DeviceDateTime value) {
        value.getClass();
        NextGenCredential$DeviceDateTime current = this.expirationStartTime_;
        if (current == null || current == NextGenCredential$DeviceDateTime.getDefaultInstance()) {
            this.expirationStartTime_ = value;
        } else {
            this.expirationStartTime_ = (NextGenCredential$DeviceDateTime) ((NextGenCredential$DeviceDateTime.Builder) NextGenCredential$DeviceDateTime.newBuilder(this.expirationStartTime_).mergeFrom(value)).buildPartial();
        }
    }

    private void clearExpirationStartTime() {
        this.expirationStartTime_ = null;
    }

    public boolean hasOptions() {
        if (this.options_ != null) {
            return true;
        }
        return false;
    }

    public NextGenCredential$KeyConfigurationOptions getOptions() {
        NextGenCredential$KeyConfigurationOptions current = this.options_;
        return current == null ? NextGenCredential$KeyConfigurationOptions.getDefaultInstance() : current;
    }

    private void setOptions(NextGenCredential$KeyConfigurationOptions value) {
        value.getClass();
        this.options_ = value;
    }

    private void mergeOptions(NextGenCredential$KeyConfigurationOptions value) {
        value.getClass();
        NextGenCredential$KeyConfigurationOptions current = this.options_;
        if (current == null || current == NextGenCredential$KeyConfigurationOptions.getDefaultInstance()) {
            this.options_ = value;
        } else {
            this.options_ = (NextGenCredential$KeyConfigurationOptions) ((NextGenCredential$KeyConfigurationOptions.Builder) NextGenCredential$KeyConfigurationOptions.newBuilder(this.options_).mergeFrom(value)).buildPartial();
        }
    }

    private void clearOptions() {
        this.options_ = null;
    }

    public int getTimezoneOffsetInMinutesFromGMT() {
        return this.timezoneOffsetInMinutesFromGMT_;
    }

    private void setTimezoneOffsetInMinutesFromGMT(int value) {
        this.timezoneOffsetInMinutesFromGMT_ = value;
    }

    private void clearTimezoneOffsetInMinutesFromGMT() {
        this.timezoneOffsetInMinutesFromGMT_ = 0;
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(InputStream input) throws IOException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static NextGenCredential$KeyConfigurationCredential parseDelimitedFrom(InputStream input) throws IOException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static NextGenCredential$KeyConfigurationCredential parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(CodedInputStream input) throws IOException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static NextGenCredential$KeyConfigurationCredential parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (NextGenCredential$KeyConfigurationCredential) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(NextGenCredential$KeyConfigurationCredential prototype) {
        return (Builder) ((Builder) DEFAULT_INSTANCE.createBuilder(prototype));
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new NextGenCredential$KeyConfigurationCredential();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"encryptedPINCMACByKCredentialSecretKeyMethodECBMAC_", "encryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB_", "options_", "timezoneOffsetInMinutesFromGMT_", "expirationStartTime_", "expirationEndTime_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u000b\u0002\n\u0003\t\u0004\u000f\u0005\t\u0006\t", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<NextGenCredential$KeyConfigurationCredential> parser = PARSER;
                if (parser == null) {
                    synchronized (NextGenCredential$KeyConfigurationCredential.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NextGenCredential$KeyConfigurationCredential, Builder> implements NextGenCredential$KeyConfigurationCredentialOrBuilder {
        private Builder() {
            super(NextGenCredential$KeyConfigurationCredential.DEFAULT_INSTANCE);
        }

        public ByteString getEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).getEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB();
        }

        public Builder setEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB(ByteString value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB(value);
            return this;
        }

        public Builder clearEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB() {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).clearEncryptedKUserDeviceSecretKeyByKCredentialSecretKeyMethodECB();
            return this;
        }

        public int getEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).getEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC();
        }

        public Builder setEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC(int value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC(value);
            return this;
        }

        public Builder clearEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC() {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).clearEncryptedPINCMACByKCredentialSecretKeyMethodECBMAC();
            return this;
        }

        public boolean hasExpirationEndTime() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).hasExpirationEndTime();
        }

        public NextGenCredential$DeviceDateTime getExpirationEndTime() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).getExpirationEndTime();
        }

        public Builder setExpirationEndTime(NextGenCredential$DeviceDateTime value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setExpirationEndTime(value);
            return this;
        }

        public Builder setExpirationEndTime(NextGenCredential$DeviceDateTime.Builder builderForValue) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setExpirationEndTime(builderForValue.build());
            return this;
        }

        public Builder mergeExpirationEndTime(NextGenCredential$DeviceDateTime value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).mergeExpirationEndTime(value);
            return this;
        }

        public Builder clearExpirationEndTime() {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).clearExpirationEndTime();
            return this;
        }

        public boolean hasExpirationStartTime() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).hasExpirationStartTime();
        }

        public NextGenCredential$DeviceDateTime getExpirationStartTime() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).getExpirationStartTime();
        }

        public Builder setExpirationStartTime(NextGenCredential$DeviceDateTime value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setExpirationStartTime(value);
            return this;
        }

        public Builder setExpirationStartTime(NextGenCredential$DeviceDateTime.Builder builderForValue) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setExpirationStartTime(builderForValue.build());
            return this;
        }

        public Builder mergeExpirationStartTime(NextGenCredential$DeviceDateTime value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).mergeExpirationStartTime(value);
            return this;
        }

        public Builder clearExpirationStartTime() {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).clearExpirationStartTime();
            return this;
        }

        public boolean hasOptions() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).hasOptions();
        }

        public NextGenCredential$KeyConfigurationOptions getOptions() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).getOptions();
        }

        public Builder setOptions(NextGenCredential$KeyConfigurationOptions value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setOptions(value);
            return this;
        }

        public Builder setOptions(NextGenCredential$KeyConfigurationOptions.Builder builderForValue) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setOptions(builderForValue.build());
            return this;
        }

        public Builder mergeOptions(NextGenCredential$KeyConfigurationOptions value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).mergeOptions(value);
            return this;
        }

        public Builder clearOptions() {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).clearOptions();
            return this;
        }

        public int getTimezoneOffsetInMinutesFromGMT() {
            return ((NextGenCredential$KeyConfigurationCredential) this.instance).getTimezoneOffsetInMinutesFromGMT();
        }

        public Builder setTimezoneOffsetInMinutesFromGMT(int value) {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).setTimezoneOffsetInMinutesFromGMT(value);
            return this;
        }

        public Builder clearTimezoneOffsetInMinutesFromGMT() {
            copyOnWrite();
            ((NextGenCredential$KeyConfigurationCredential) this.instance).clearTimezoneOffsetInMinutesFromGMT();
            return this;
        }
    }

    public static NextGenCredential$KeyConfigurationCredential getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<NextGenCredential$KeyConfigurationCredential> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
