// Stand-in for React Native's Promise: resolves a JavaScript promise with the method's answer.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
