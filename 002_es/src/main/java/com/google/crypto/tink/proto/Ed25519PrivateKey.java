package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;

/**
 * Protobuf type {@code com.google.crypto.tink.proto.Ed25519PrivateKey}
 */
public final class Ed25519PrivateKey extends
    GeneratedMessageLite<Ed25519PrivateKey, Ed25519PrivateKey.Builder> implements
    // @@protoc_insertion_point(message_implements:com.google.crypto.tink.proto.Ed25519PrivateKey)
    Ed25519PrivateKeyOrBuilder {
  private Ed25519PrivateKey() {
    keyValue_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
  }
  public static final int VERSION_FIELD_NUMBER = 1;
  private int version_;
  /**
   * <code>uint32 version = 1;</code>
   * @return The version.
   */
  @java.lang.Override
  public int getVersion() {
    return version_;
  }
  /**
   * <code>uint32 version = 1;</code>
   * @param value The version to set.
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

  public static final int KEY_VALUE_FIELD_NUMBER = 2;
  private com.google.crypto.tink.shaded.protobuf.ByteString keyValue_;
  /**
   * <code>bytes key_value = 2;</code>
   * @return The keyValue.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
    return keyValue_;
  }
  /**
   * <code>bytes key_value = 2;</code>
   * @param value The keyValue to set.
   */
  private void setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();
  
    keyValue_ = value;
  }
  /**
   * <code>bytes key_value = 2;</code>
   */
  private void clearKeyValue() {
    
    keyValue_ = getDefaultInstance().getKeyValue();
  }

  public static final int PUBLIC_KEY_FIELD_NUMBER = 3;
  private com.google.crypto.tink.proto.Ed25519PublicKey publicKey_;
  /**
   * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
   */
  @java.lang.Override
  public boolean hasPublicKey() {
    return publicKey_ != null;
  }
  /**
   * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
   * @return The publicKey.
   */
  @java.lang.Override
  public com.google.crypto.tink.proto.Ed25519PublicKey getPublicKey() {
    return publicKey_ == null ? com.google.crypto.tink.proto.Ed25519PublicKey.getDefaultInstance() : publicKey_;
  }
  /**
   * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
   */
  private void setPublicKey(com.google.crypto.tink.proto.Ed25519PublicKey value) {
    value.getClass();
  publicKey_ = value;
    
    }
  /**
   * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
   */
  @java.lang.SuppressWarnings({"ReferenceEquality"})
  private void mergePublicKey(com.google.crypto.tink.proto.Ed25519PublicKey value) {
    value.getClass();
  if (publicKey_ != null &&
        publicKey_ != com.google.crypto.tink.proto.Ed25519PublicKey.getDefaultInstance()) {
      publicKey_ =
        com.google.crypto.tink.proto.Ed25519PublicKey.newBuilder(publicKey_).mergeFrom(value).buildPartial();
    } else {
      publicKey_ = value;
    }
    
  }
  /**
   * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
   */
  private void clearPublicKey() {  publicKey_ = null;
    
  }

  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      java.nio.ByteBuffer data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(byte[] data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      byte[] data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseDelimitedFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.Ed25519PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.google.crypto.tink.proto.Ed25519PrivateKey prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code com.google.crypto.tink.proto.Ed25519PrivateKey}
   */
  public static final class Builder extends
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder<
        com.google.crypto.tink.proto.Ed25519PrivateKey, Builder> implements
      // @@protoc_insertion_point(builder_implements:com.google.crypto.tink.proto.Ed25519PrivateKey)
      com.google.crypto.tink.proto.Ed25519PrivateKeyOrBuilder {
    // Construct using com.google.crypto.tink.proto.Ed25519PrivateKey.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>uint32 version = 1;</code>
     * @return The version.
     */
    @java.lang.Override
    public int getVersion() {
      return instance.getVersion();
    }
    /**
     * <code>uint32 version = 1;</code>
     * @param value The version to set.
     * @return This builder for chaining.
     */
    public Builder setVersion(int value) {
      copyOnWrite();
      instance.setVersion(value);
      return this;
    }
    /**
     * <code>uint32 version = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearVersion() {
      copyOnWrite();
      instance.clearVersion();
      return this;
    }

    /**
     * <code>bytes key_value = 2;</code>
     * @return The keyValue.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
      return instance.getKeyValue();
    }
    /**
     * <code>bytes key_value = 2;</code>
     * @param value The keyValue to set.
     * @return This builder for chaining.
     */
    public Builder setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setKeyValue(value);
      return this;
    }
    /**
     * <code>bytes key_value = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearKeyValue() {
      copyOnWrite();
      instance.clearKeyValue();
      return this;
    }

    /**
     * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
     */
    @java.lang.Override
    public boolean hasPublicKey() {
      return instance.hasPublicKey();
    }
    /**
     * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
     * @return The publicKey.
     */
    @java.lang.Override
    public com.google.crypto.tink.proto.Ed25519PublicKey getPublicKey() {
      return instance.getPublicKey();
    }
    /**
     * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
     */
    public Builder setPublicKey(com.google.crypto.tink.proto.Ed25519PublicKey value) {
      copyOnWrite();
      instance.setPublicKey(value);
      return this;
      }
    /**
     * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
     */
    public Builder setPublicKey(
        com.google.crypto.tink.proto.Ed25519PublicKey.Builder builderForValue) {
      copyOnWrite();
      instance.setPublicKey(builderForValue.build());
      return this;
    }
    /**
     * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
     */
    public Builder mergePublicKey(com.google.crypto.tink.proto.Ed25519PublicKey value) {
      copyOnWrite();
      instance.mergePublicKey(value);
      return this;
    }
    /**
     * <code>.google.crypto.tink.Ed25519PublicKey public_key = 3;</code>
     */
    public Builder clearPublicKey() { copyOnWrite();
      instance.clearPublicKey();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:com.google.crypto.tink.proto.Ed25519PrivateKey)
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  public final java.lang.Object dynamicMethod(
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.google.crypto.tink.proto.Ed25519PrivateKey();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "version_",
            "keyValue_",
            "publicKey_",
          };
          java.lang.String info =
              "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002" +
              "\n\u0003\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.crypto.tink.shaded.protobuf.Parser<com.google.crypto.tink.proto.Ed25519PrivateKey> parser = PARSER;
        if (parser == null) {
          synchronized (com.google.crypto.tink.proto.Ed25519PrivateKey.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.google.crypto.tink.proto.Ed25519PrivateKey>(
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


  // @@protoc_insertion_point(class_scope:com.google.crypto.tink.proto.Ed25519PrivateKey)
  private static final com.google.crypto.tink.proto.Ed25519PrivateKey DEFAULT_INSTANCE;
  static {
    Ed25519PrivateKey defaultInstance = new Ed25519PrivateKey();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
      Ed25519PrivateKey.class, defaultInstance);
  }

  public static com.google.crypto.tink.proto.Ed25519PrivateKey getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.crypto.tink.shaded.protobuf.Parser<Ed25519PrivateKey> PARSER;

  public static com.google.crypto.tink.shaded.protobuf.Parser<Ed25519PrivateKey> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
