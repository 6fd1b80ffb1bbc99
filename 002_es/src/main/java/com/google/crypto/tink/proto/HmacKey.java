package com.google.crypto.tink.proto;

/**
 * Protobuf type {@code com.google.crypto.tink.proto.HmacKey}
 */
public final class HmacKey extends com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite<
    HmacKey, HmacKey.Builder> implements
    // @@protoc_insertion_point(message_implements:com.google.crypto.tink.proto.HmacKey)
    HmacKeyOrBuilder {
  private HmacKey() {
    keyValue_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
  }
  public static final int VERSION_FIELD_NUMBER = 1;
  private int version_;
  /**
   * <pre>
   * TODO: Define and document behavior for version changes.
   * </pre>
   *
   * <code>uint32 version = 1;</code>
   */
  @java.lang.Override
  public int getVersion() {
    return version_;
  }
  /**
   * <pre>
   * TODO: Define and document behavior for version changes.
   * </pre>
   *
   * <code>uint32 version = 1;</code>
   */
  private void setVersion(int value) {

    version_ = value;
  }
  /**
   * <pre>
   * TODO: Define and document behavior for version changes.
   * </pre>
   *
   * <code>uint32 version = 1;</code>
   */
  private void clearVersion() {

    version_ = 0;
  }

  public static final int PARAMS_FIELD_NUMBER = 2;
  private com.google.crypto.tink.proto.HmacParams params_;
  /**
   * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
   */
  @java.lang.Override
  public boolean hasParams() {
    return params_ != null;
  }
  /**
   * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
   */
  @java.lang.Override
  public com.google.crypto.tink.proto.HmacParams getParams() {
    return params_ == null ? com.google.crypto.tink.proto.HmacParams.getDefaultInstance() : params_;
  }
  /**
   * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
   */
  private void setParams(com.google.crypto.tink.proto.HmacParams value) {
    value.getClass();
    params_ = value;
    
  }
  /**
   * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
   */
  @java.lang.SuppressWarnings({"ReferenceEquality"})
  private void mergeParams(com.google.crypto.tink.proto.HmacParams value) {
    value.getClass();
    if (params_ != null &&
        params_ != com.google.crypto.tink.proto.HmacParams.getDefaultInstance()) {
      params_ =
        com.google.crypto.tink.proto.HmacParams.newBuilder(params_).mergeFrom(value).buildPartial();
    } else {
      params_ = value;
    }
    
  }
  /**
   * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
   */
  private void clearParams() {  params_ = null;
    
  }

  public static final int KEY_VALUE_FIELD_NUMBER = 3;
  private com.google.crypto.tink.shaded.protobuf.ByteString keyValue_;
  /**
   * <pre>
   * the key value
   * </pre>
   *
   * <code>bytes key_value = 3;</code>
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
    return keyValue_;
  }
  /**
   * <pre>
   * the key value
   * </pre>
   *
   * <code>bytes key_value = 3;</code>
   */
  private void setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();

    keyValue_ = value;
  }
  /**
   * <pre>
   * the key value
   * </pre>
   *
   * <code>bytes key_value = 3;</code>
   */
  private void clearKeyValue() {

    keyValue_ = getDefaultInstance().getKeyValue();
  }

  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      java.nio.ByteBuffer data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      byte[] data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      byte[] data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.HmacKey parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.HmacKey parseDelimitedFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.HmacKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.google.crypto.tink.proto.HmacKey prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code com.google.crypto.tink.proto.HmacKey}
   */
  public static final class Builder extends
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder<
        com.google.crypto.tink.proto.HmacKey, Builder> implements
      // @@protoc_insertion_point(builder_implements:com.google.crypto.tink.proto.HmacKey)
      com.google.crypto.tink.proto.HmacKeyOrBuilder {
    // Construct using com.google.crypto.tink.proto.HmacKey.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <pre>
     * TODO: Define and document behavior for version changes.
     * </pre>
     *
     * <code>uint32 version = 1;</code>
     */
    @java.lang.Override
    public int getVersion() {
      return instance.getVersion();
    }
    /**
     * <pre>
     * TODO: Define and document behavior for version changes.
     * </pre>
     *
     * <code>uint32 version = 1;</code>
     */
    public Builder setVersion(int value) {
      copyOnWrite();
      instance.setVersion(value);
      return this;
    }
    /**
     * <pre>
     * TODO: Define and document behavior for version changes.
     * </pre>
     *
     * <code>uint32 version = 1;</code>
     */
    public Builder clearVersion() {
      copyOnWrite();
      instance.clearVersion();
      return this;
    }

    /**
     * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
     */
    @java.lang.Override
    public boolean hasParams() {
      return instance.hasParams();
    }
    /**
     * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
     */
    @java.lang.Override
    public com.google.crypto.tink.proto.HmacParams getParams() {
      return instance.getParams();
    }
    /**
     * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
     */
    public Builder setParams(com.google.crypto.tink.proto.HmacParams value) {
      copyOnWrite();
      instance.setParams(value);
      return this;
      }
    /**
     * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
     */
    public Builder setParams(
        com.google.crypto.tink.proto.HmacParams.Builder builderForValue) {
      copyOnWrite();
      instance.setParams(builderForValue.build());
      return this;
    }
    /**
     * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
     */
    public Builder mergeParams(com.google.crypto.tink.proto.HmacParams value) {
      copyOnWrite();
      instance.mergeParams(value);
      return this;
    }
    /**
     * <code>optional .google.crypto.tink.HmacParams params = 2;</code>
     */
    public Builder clearParams() {  copyOnWrite();
      instance.clearParams();
      return this;
    }

    /**
     * <pre>
     * the key value
     * </pre>
     *
     * <code>bytes key_value = 3;</code>
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
      return instance.getKeyValue();
    }
    /**
     * <pre>
     * the key value
     * </pre>
     *
     * <code>bytes key_value = 3;</code>
     */
    public Builder setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setKeyValue(value);
      return this;
    }
    /**
     * <pre>
     * the key value
     * </pre>
     *
     * <code>bytes key_value = 3;</code>
     */
    public Builder clearKeyValue() {
      copyOnWrite();
      instance.clearKeyValue();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:com.google.crypto.tink.proto.HmacKey)
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  public final java.lang.Object dynamicMethod(
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.google.crypto.tink.proto.HmacKey();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "version_",
            "params_",
            "keyValue_",
          };
          java.lang.String info =
              "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002\t" +
              "\u0003\n";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.crypto.tink.shaded.protobuf.Parser<com.google.crypto.tink.proto.HmacKey> parser = PARSER;
        if (parser == null) {
          synchronized (com.google.crypto.tink.proto.HmacKey.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.google.crypto.tink.proto.HmacKey>(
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


  // @@protoc_insertion_point(class_scope:com.google.crypto.tink.proto.HmacKey)
  private static final com.google.crypto.tink.proto.HmacKey DEFAULT_INSTANCE;
  static {
    HmacKey defaultInstance = new HmacKey();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
      HmacKey.class, defaultInstance);
  }

  public static com.google.crypto.tink.proto.HmacKey getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.crypto.tink.shaded.protobuf.Parser<HmacKey> PARSER;

  public static com.google.crypto.tink.shaded.protobuf.Parser<HmacKey> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
