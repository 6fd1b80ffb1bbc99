package com.google.crypto.tink.proto;

/**
 * Protobuf type {@code com.google.crypto.tink.proto.JwtRsaSsaPkcs1PrivateKey}
 */
public final class JwtRsaSsaPkcs1PrivateKey extends
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite<
        JwtRsaSsaPkcs1PrivateKey, JwtRsaSsaPkcs1PrivateKey.Builder> implements
    // @@protoc_insertion_point(message_implements:com.google.crypto.tink.proto.JwtRsaSsaPkcs1PrivateKey)
    JwtRsaSsaPkcs1PrivateKeyOrBuilder {
  private JwtRsaSsaPkcs1PrivateKey() {
    d_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
    p_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
    q_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
    dp_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
    dq_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
    crt_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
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

  public static final int PUBLIC_KEY_FIELD_NUMBER = 2;
  private com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey publicKey_;
  /**
   * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
   */
  @java.lang.Override
  public boolean hasPublicKey() {
    return publicKey_ != null;
  }
  /**
   * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
   * @return The publicKey.
   */
  @java.lang.Override
  public com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey getPublicKey() {
    return publicKey_ == null ? com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey.getDefaultInstance() : publicKey_;
  }
  /**
   * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
   */
  private void setPublicKey(com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey value) {
    value.getClass();
  publicKey_ = value;
    
    }
  /**
   * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
   */
  private void mergePublicKey(com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey value) {
    value.getClass();
  if (publicKey_ != null &&
        publicKey_ != com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey.getDefaultInstance()) {
      publicKey_ =
        com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey.newBuilder(publicKey_).mergeFrom(value).buildPartial();
    } else {
      publicKey_ = value;
    }
    
  }
  /**
   * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
   */
  private void clearPublicKey() {  publicKey_ = null;
    
  }

  public static final int D_FIELD_NUMBER = 3;
  private com.google.crypto.tink.shaded.protobuf.ByteString d_;
  /**
   * <pre>
   * Private exponent.
   * </pre>
   *
   * <code>bytes d = 3;</code>
   * @return The d.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getD() {
    return d_;
  }
  /**
   * <pre>
   * Private exponent.
   * </pre>
   *
   * <code>bytes d = 3;</code>
   * @param value The d to set.
   */
  private void setD(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();
  
    d_ = value;
  }
  /**
   * <pre>
   * Private exponent.
   * </pre>
   *
   * <code>bytes d = 3;</code>
   */
  private void clearD() {
    d_ = getDefaultInstance().getD();
  }

  public static final int P_FIELD_NUMBER = 4;
  private com.google.crypto.tink.shaded.protobuf.ByteString p_;
  /**
   * <pre>
   * Prime factor p of the modulus.
   * </pre>
   *
   * <code>bytes p = 4;</code>
   * @return The p.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getP() {
    return p_;
  }
  /**
   * <pre>
   * Prime factor p of the modulus.
   * </pre>
   *
   * <code>bytes p = 4;</code>
   * @param value The p to set.
   */
  private void setP(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();
  
    p_ = value;
  }
  /**
   * <pre>
   * Prime factor p of the modulus.
   * </pre>
   *
   * <code>bytes p = 4;</code>
   */
  private void clearP() {
    p_ = getDefaultInstance().getP();
  }

  public static final int Q_FIELD_NUMBER = 5;
  private com.google.crypto.tink.shaded.protobuf.ByteString q_;
  /**
   * <pre>
   * Prime factor q of the modulus.
   * </pre>
   *
   * <code>bytes q = 5;</code>
   * @return The q.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getQ() {
    return q_;
  }
  /**
   * <pre>
   * Prime factor q of the modulus.
   * </pre>
   *
   * <code>bytes q = 5;</code>
   * @param value The q to set.
   */
  private void setQ(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();
  
    q_ = value;
  }
  /**
   * <pre>
   * Prime factor q of the modulus.
   * </pre>
   *
   * <code>bytes q = 5;</code>
   */
  private void clearQ() {
    q_ = getDefaultInstance().getQ();
  }

  public static final int DP_FIELD_NUMBER = 6;
  private com.google.crypto.tink.shaded.protobuf.ByteString dp_;
  /**
   * <pre>
   * Value of d modulo p-1.
   * </pre>
   *
   * <code>bytes dp = 6;</code>
   * @return The dp.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getDp() {
    return dp_;
  }
  /**
   * <pre>
   * Value of d modulo p-1.
   * </pre>
   *
   * <code>bytes dp = 6;</code>
   * @param value The dp to set.
   */
  private void setDp(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();
  
    dp_ = value;
  }
  /**
   * <pre>
   * Value of d modulo p-1.
   * </pre>
   *
   * <code>bytes dp = 6;</code>
   */
  private void clearDp() {
    dp_ = getDefaultInstance().getDp();
  }

  public static final int DQ_FIELD_NUMBER = 7;
  private com.google.crypto.tink.shaded.protobuf.ByteString dq_;
  /**
   * <pre>
   * Value of d modulo q-1.
   * </pre>
   *
   * <code>bytes dq = 7;</code>
   * @return The dq.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getDq() {
    return dq_;
  }
  /**
   * <pre>
   * Value of d modulo q-1.
   * </pre>
   *
   * <code>bytes dq = 7;</code>
   * @param value The dq to set.
   */
  private void setDq(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();
  
    dq_ = value;
  }
  /**
   * <pre>
   * Value of d modulo q-1.
   * </pre>
   *
   * <code>bytes dq = 7;</code>
   */
  private void clearDq() {
    dq_ = getDefaultInstance().getDq();
  }

  public static final int CRT_FIELD_NUMBER = 8;
  private com.google.crypto.tink.shaded.protobuf.ByteString crt_;
  /**
   * <pre>
   * Value of (1/q) modulo p.
   * </pre>
   *
   * <code>bytes crt = 8;</code>
   * @return The crt.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getCrt() {
    return crt_;
  }
  /**
   * <pre>
   * Value of (1/q) modulo p.
   * </pre>
   *
   * <code>bytes crt = 8;</code>
   * @param value The crt to set.
   */
  private void setCrt(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();
  
    crt_ = value;
  }
  /**
   * <pre>
   * Value of (1/q) modulo p.
   * </pre>
   *
   * <code>bytes crt = 8;</code>
   */
  private void clearCrt() {
    crt_ = getDefaultInstance().getCrt();
  }

  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      java.nio.ByteBuffer data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(byte[] data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      byte[] data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseDelimitedFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtRsaSsaPkcs1PrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(JwtRsaSsaPkcs1PrivateKey prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code com.google.crypto.tink.proto.JwtRsaSsaPkcs1PrivateKey}
   */
  public static final class Builder extends
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder<
        JwtRsaSsaPkcs1PrivateKey, Builder> implements
      // @@protoc_insertion_point(builder_implements:com.google.crypto.tink.proto.JwtRsaSsaPkcs1PrivateKey)
      JwtRsaSsaPkcs1PrivateKeyOrBuilder {
    // Construct using com.google.crypto.tink.proto.JwtRsaSsaPkcs1PrivateKey.newBuilder()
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
     * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
     */
    @java.lang.Override
    public boolean hasPublicKey() {
      return instance.hasPublicKey();
    }
    /**
     * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
     * @return The publicKey.
     */
    @java.lang.Override
    public com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey getPublicKey() {
      return instance.getPublicKey();
    }
    /**
     * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
     */
    public Builder setPublicKey(com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey value) {
      copyOnWrite();
      instance.setPublicKey(value);
      return this;
      }
    /**
     * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
     */
    public Builder setPublicKey(
        com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey.Builder builderForValue) {
      copyOnWrite();
      instance.setPublicKey(builderForValue.build());
      return this;
    }
    /**
     * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
     */
    public Builder mergePublicKey(com.google.crypto.tink.proto.JwtRsaSsaPkcs1PublicKey value) {
      copyOnWrite();
      instance.mergePublicKey(value);
      return this;
    }
    /**
     * <code>.google.crypto.tink.JwtRsaSsaPkcs1PublicKey public_key = 2;</code>
     */
    public Builder clearPublicKey() {  copyOnWrite();
      instance.clearPublicKey();
      return this;
    }

    /**
     * <pre>
     * Private exponent.
     * </pre>
     *
     * <code>bytes d = 3;</code>
     * @return The d.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getD() {
      return instance.getD();
    }
    /**
     * <pre>
     * Private exponent.
     * </pre>
     *
     * <code>bytes d = 3;</code>
     * @param value The d to set.
     * @return This builder for chaining.
     */
    public Builder setD(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setD(value);
      return this;
    }
    /**
     * <pre>
     * Private exponent.
     * </pre>
     *
     * <code>bytes d = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearD() {
      copyOnWrite();
      instance.clearD();
      return this;
    }

    /**
     * <pre>
     * Prime factor p of the modulus.
     * </pre>
     *
     * <code>bytes p = 4;</code>
     * @return The p.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getP() {
      return instance.getP();
    }
    /**
     * <pre>
     * Prime factor p of the modulus.
     * </pre>
     *
     * <code>bytes p = 4;</code>
     * @param value The p to set.
     * @return This builder for chaining.
     */
    public Builder setP(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setP(value);
      return this;
    }
    /**
     * <pre>
     * Prime factor p of the modulus.
     * </pre>
     *
     * <code>bytes p = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearP() {
      copyOnWrite();
      instance.clearP();
      return this;
    }

    /**
     * <pre>
     * Prime factor q of the modulus.
     * </pre>
     *
     * <code>bytes q = 5;</code>
     * @return The q.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getQ() {
      return instance.getQ();
    }
    /**
     * <pre>
     * Prime factor q of the modulus.
     * </pre>
     *
     * <code>bytes q = 5;</code>
     * @param value The q to set.
     * @return This builder for chaining.
     */
    public Builder setQ(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setQ(value);
      return this;
    }
    /**
     * <pre>
     * Prime factor q of the modulus.
     * </pre>
     *
     * <code>bytes q = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearQ() {
      copyOnWrite();
      instance.clearQ();
      return this;
    }

    /**
     * <pre>
     * Value of d modulo p-1.
     * </pre>
     *
     * <code>bytes dp = 6;</code>
     * @return The dp.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getDp() {
      return instance.getDp();
    }
    /**
     * <pre>
     * Value of d modulo p-1.
     * </pre>
     *
     * <code>bytes dp = 6;</code>
     * @param value The dp to set.
     * @return This builder for chaining.
     */
    public Builder setDp(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setDp(value);
      return this;
    }
    /**
     * <pre>
     * Value of d modulo p-1.
     * </pre>
     *
     * <code>bytes dp = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearDp() {
      copyOnWrite();
      instance.clearDp();
      return this;
    }

    /**
     * <pre>
     * Value of d modulo q-1.
     * </pre>
     *
     * <code>bytes dq = 7;</code>
     * @return The dq.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getDq() {
      return instance.getDq();
    }
    /**
     * <pre>
     * Value of d modulo q-1.
     * </pre>
     *
     * <code>bytes dq = 7;</code>
     * @param value The dq to set.
     * @return This builder for chaining.
     */
    public Builder setDq(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setDq(value);
      return this;
    }
    /**
     * <pre>
     * Value of d modulo q-1.
     * </pre>
     *
     * <code>bytes dq = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearDq() {
      copyOnWrite();
      instance.clearDq();
      return this;
    }

    /**
     * <pre>
     * Value of (1/q) modulo p.
     * </pre>
     *
     * <code>bytes crt = 8;</code>
     * @return The crt.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getCrt() {
      return instance.getCrt();
    }
    /**
     * <pre>
     * Value of (1/q) modulo p.
     * </pre>
     *
     * <code>bytes crt = 8;</code>
     * @param value The crt to set.
     * @return This builder for chaining.
     */
    public Builder setCrt(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setCrt(value);
      return this;
    }
    /**
     * <pre>
     * Value of (1/q) modulo p.
     * </pre>
     *
     * <code>bytes crt = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearCrt() {
      copyOnWrite();
      instance.clearCrt();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:com.google.crypto.tink.proto.JwtRsaSsaPkcs1PrivateKey)
  }
  @java.lang.Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  public final java.lang.Object dynamicMethod(
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new JwtRsaSsaPkcs1PrivateKey();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "version_",
            "publicKey_",
            "d_",
            "p_",
            "q_",
            "dp_",
            "dq_",
            "crt_",
          };
          java.lang.String info =
              "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\u000b\u0002\t\u0003\n\u0004" +
              "\n\u0005\n\u0006\n\u0007\n\b\n";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.crypto.tink.shaded.protobuf.Parser<JwtRsaSsaPkcs1PrivateKey> parser = PARSER;
        if (parser == null) {
          synchronized (JwtRsaSsaPkcs1PrivateKey.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<JwtRsaSsaPkcs1PrivateKey>(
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


  // @@protoc_insertion_point(class_scope:com.google.crypto.tink.proto.JwtRsaSsaPkcs1PrivateKey)
  private static final JwtRsaSsaPkcs1PrivateKey DEFAULT_INSTANCE;
  static {
    JwtRsaSsaPkcs1PrivateKey defaultInstance = new JwtRsaSsaPkcs1PrivateKey();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
        JwtRsaSsaPkcs1PrivateKey.class, defaultInstance);
  }

  public static JwtRsaSsaPkcs1PrivateKey getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.crypto.tink.shaded.protobuf.Parser<JwtRsaSsaPkcs1PrivateKey> PARSER;

  public static com.google.crypto.tink.shaded.protobuf.Parser<JwtRsaSsaPkcs1PrivateKey> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
