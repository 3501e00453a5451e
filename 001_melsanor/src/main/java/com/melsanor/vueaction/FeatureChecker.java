package com.melsanor.vueaction;

/**
 * Decides whether an operation announced by one feature concerns an action of another feature
 * (VueActionAbstractMenu.onOperationChanged): only one operation runs at a time, so every other
 * feature conflicts; an action never conflicts with an operation of its own feature.
 */
final class FeatureChecker {

    /**
     * Holds only a static method; it is never instantiated.
     */
    private FeatureChecker() {
    }

    /**
     * Example: matches(2, 5) is true and matches(3, 3) is false.
     */
    static boolean matches(int operationFeature, int actionFeature) {
        return operationFeature != actionFeature;
    }
}
