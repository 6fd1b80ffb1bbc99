package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;

public final class AesGcmSivKey extends GeneratedMessageLite<
        AesGcmSivKey, AesGcmSivKey.Builder> implements
    AesGcmSivKeyOrBuilder {
private AesGcmSivKey() {
}
public static final int VERSION_FIELD_NUMBER = 1;
private int version_;
/**
 * <code>uint32 version = 1;</code>
 */
@java.lang.Override
public int getVersion() {
  return version_;
}
/**
 * <code>uint32 version = 1;</code>
 */
private void setVersion(int value) {
  
  version_ = value;
}
/**
 * <code>uint32 version = 1;</code>
 */
private void clearVersion() {
  
  version_ = 0;
}

public static final int KEY_VALUE_FIELD_NUMBER = 3;
private com.google.crypto.tink.shaded.protobuf.ByteString keyValue_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
/**
 * <code>bytes key_value = 3;</code>
 */
@java.lang.Override
public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
  return keyValue_;
}
/**
 * <code>bytes key_value = 3;</code>
 */
private void setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
  value.getClass();
  
  keyValue_ = value;
}
/**
 * <code>bytes key_value = 3;</code>
 */
private void clearKeyValue() {
  
  keyValue_ = getDefaultInstance().getKeyValue();
}

public static AesGcmSivKey parseFrom(
    java.nio.ByteBuffer data)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data);
}
public static AesGcmSivKey parseFrom(
    java.nio.ByteBuffer data,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data, extensionRegistry);
}
public static AesGcmSivKey parseFrom(
    com.google.crypto.tink.shaded.protobuf.ByteString data)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data);
}
public static AesGcmSivKey parseFrom(
    com.google.crypto.tink.shaded.protobuf.ByteString data,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data, extensionRegistry);
}
public static AesGcmSivKey parseFrom(byte[] data)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data);
}
public static AesGcmSivKey parseFrom(
    byte[] data,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data, extensionRegistry);
}
public static AesGcmSivKey parseFrom(java.io.InputStream input)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input);
}
public static AesGcmSivKey parseFrom(
    java.io.InputStream input,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input, extensionRegistry);
}
public static AesGcmSivKey parseDelimitedFrom(java.io.InputStream input)
    throws java.io.IOException {
  return parseDelimitedFrom(DEFAULT_INSTANCE, input);
}
public static AesGcmSivKey parseDelimitedFrom(
    java.io.InputStream input,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws java.io.IOException {
  return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
}
public static AesGcmSivKey parseFrom(
    com.google.crypto.tink.shaded.protobuf.CodedInputStream input)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input);
}
public static AesGcmSivKey parseFrom(
    com.google.crypto.tink.shaded.protobuf.CodedInputStream input,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input, extensionRegistry);
}

public static Builder newBuilder() {
  return (Builder) DEFAULT_INSTANCE.createBuilder();
}
public static Builder newBuilder(AesGcmSivKey prototype) {
  return DEFAULT_INSTANCE.createBuilder(prototype);
}

public static final class Builder extends
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder<
        AesGcmSivKey, Builder> implements
      AesGcmSivKeyOrBuilder {
    // Construct using com.google.crypto.tink.proto.AesGcmSivKey.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>uint32 version = 1;</code>
     */
    @java.lang.Override
    public int getVersion() {
      return instance.getVersion();
    }
    /**
     * <code>uint32 version = 1;</code>
     */
    public Builder setVersion(int value) {
      copyOnWrite();
      instance.setVersion(value);
      return this;
    }
    /**
     * <code>uint32 version = 1;</code>
     */
    public Builder clearVersion() {
      copyOnWrite();
      instance.clearVersion();
      return this;
    }

    /**
     * <code>bytes key_value = 3;</code>
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
      return instance.getKeyValue();
    }
    /**
     * <code>bytes key_value = 3;</code>
     */
    public Builder setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setKeyValue(value);
      return this;
    }
    /**
     * <code>bytes key_value = 3;</code>
     */
    public Builder clearKeyValue() {
      copyOnWrite();
      instance.clearKeyValue();
      return this;
    }
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  public final java.lang.Object dynamicMethod(
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new AesGcmSivKey();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "version_",
            "keyValue_",
          };
          String info =
              "\u0000\u0002\u0000\u0000\u0001\u0003\u0002\u0000\u0000\u0000\u0001\u000b\u0003\n";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.crypto.tink.shaded.protobuf.Parser<AesGcmSivKey> parser = PARSER;
        if (parser == null) {
          synchronized (AesGcmSivKey.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<AesGcmSivKey>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final AesGcmSivKey DEFAULT_INSTANCE;
  static {
    AesGcmSivKey defaultInstance = new AesGcmSivKey();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
      AesGcmSivKey.class, defaultInstance);
  }

  public static AesGcmSivKey getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.crypto.tink.shaded.protobuf.Parser<AesGcmSivKey> PARSER;

  public static com.google.crypto.tink.shaded.protobuf.Parser<AesGcmSivKey> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
