package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;

public final class AesGcmKeyFormat extends GeneratedMessageLite<
        AesGcmKeyFormat, AesGcmKeyFormat.Builder> implements
    AesGcmKeyFormatOrBuilder {
private AesGcmKeyFormat() {
}
public static final int KEY_SIZE_FIELD_NUMBER = 2;
private int keySize_;
/**
 * <code>uint32 key_size = 2;</code>
 */
@java.lang.Override
public int getKeySize() {
  return keySize_;
}
/**
 * <code>uint32 key_size = 2;</code>
 */
private void setKeySize(int value) {
  
  keySize_ = value;
}
/**
 * <code>uint32 key_size = 2;</code>
 */
private void clearKeySize() {
  
  keySize_ = 0;
}

public static final int VERSION_FIELD_NUMBER = 3;
private int version_;
/**
 * <code>uint32 version = 3;</code>
 */
@java.lang.Override
public int getVersion() {
  return version_;
}
/**
 * <code>uint32 version = 3;</code>
 */
private void setVersion(int value) {
  
  version_ = value;
}
/**
 * <code>uint32 version = 3;</code>
 */
private void clearVersion() {
  
  version_ = 0;
}

public static AesGcmKeyFormat parseFrom(
    java.nio.ByteBuffer data)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data);
}
public static AesGcmKeyFormat parseFrom(
    java.nio.ByteBuffer data,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data, extensionRegistry);
}
public static AesGcmKeyFormat parseFrom(
    com.google.crypto.tink.shaded.protobuf.ByteString data)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data);
}
public static AesGcmKeyFormat parseFrom(
    com.google.crypto.tink.shaded.protobuf.ByteString data,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data, extensionRegistry);
}
public static AesGcmKeyFormat parseFrom(byte[] data)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data);
}
public static AesGcmKeyFormat parseFrom(
    byte[] data,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, data, extensionRegistry);
}
public static AesGcmKeyFormat parseFrom(java.io.InputStream input)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input);
}
public static AesGcmKeyFormat parseFrom(
    java.io.InputStream input,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input, extensionRegistry);
}
public static AesGcmKeyFormat parseDelimitedFrom(java.io.InputStream input)
    throws java.io.IOException {
  return parseDelimitedFrom(DEFAULT_INSTANCE, input);
}
public static AesGcmKeyFormat parseDelimitedFrom(
    java.io.InputStream input,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws java.io.IOException {
  return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
}
public static AesGcmKeyFormat parseFrom(
    com.google.crypto.tink.shaded.protobuf.CodedInputStream input)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input);
}
public static AesGcmKeyFormat parseFrom(
    com.google.crypto.tink.shaded.protobuf.CodedInputStream input,
    com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
    throws java.io.IOException {
  return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
      DEFAULT_INSTANCE, input, extensionRegistry);
}

public static Builder newBuilder() {
  return (Builder) DEFAULT_INSTANCE.createBuilder();
}
public static Builder newBuilder(AesGcmKeyFormat prototype) {
  return DEFAULT_INSTANCE.createBuilder(prototype);
}

public static final class Builder extends
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder<
        AesGcmKeyFormat, Builder> implements
      AesGcmKeyFormatOrBuilder {
    // Construct using com.google.crypto.tink.proto.AesGcmKeyFormat.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>uint32 key_size = 2;</code>
     */
    @java.lang.Override
    public int getKeySize() {
      return instance.getKeySize();
    }
    /**
     * <code>uint32 key_size = 2;</code>
     */
    public Builder setKeySize(int value) {
      copyOnWrite();
      instance.setKeySize(value);
      return this;
    }
    /**
     * <code>uint32 key_size = 2;</code>
     */
    public Builder clearKeySize() {
      copyOnWrite();
      instance.clearKeySize();
      return this;
    }

    /**
     * <code>uint32 version = 3;</code>
     */
    @java.lang.Override
    public int getVersion() {
      return instance.getVersion();
    }
    /**
     * <code>uint32 version = 3;</code>
     */
    public Builder setVersion(int value) {
      copyOnWrite();
      instance.setVersion(value);
      return this;
    }
    /**
     * <code>uint32 version = 3;</code>
     */
    public Builder clearVersion() {
      copyOnWrite();
      instance.clearVersion();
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
        return new AesGcmKeyFormat();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "keySize_",
            "version_",
          };
          String info =
              "\u0000\u0002\u0000\u0000\u0002\u0003\u0002\u0000\u0000\u0000\u0002\u000b\u0003\u000b";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.crypto.tink.shaded.protobuf.Parser<AesGcmKeyFormat> parser = PARSER;
        if (parser == null) {
          synchronized (AesGcmKeyFormat.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<AesGcmKeyFormat>(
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


  private static final AesGcmKeyFormat DEFAULT_INSTANCE;
  static {
    AesGcmKeyFormat defaultInstance = new AesGcmKeyFormat();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
      AesGcmKeyFormat.class, defaultInstance);
  }

  public static AesGcmKeyFormat getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.crypto.tink.shaded.protobuf.Parser<AesGcmKeyFormat> PARSER;

  public static com.google.crypto.tink.shaded.protobuf.Parser<AesGcmKeyFormat> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
