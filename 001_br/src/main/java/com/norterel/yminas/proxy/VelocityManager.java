package com.norterel.yminas.proxy;

/**
 * The Velocity side of the yplugins:main channel, registered as a listener. The loader itself
 * handles no event on it.
 */
public class VelocityManager {
}
