/*
 * Callbacks through which a fragment hands settings, quit, ad, brightness and toast events up to
 * its host.
 */
package org.galdarel.tool.magnetsearch.util;

public interface OnFragmentInteractionListener {

    void onSettingsButtonPressed();
    void onQuitButtonPressed();
    void finishActivity();
    void onAdToggle(boolean showAds);
    void updateBrightness(Integer value, Boolean bluelightFilterEnabled);
    void updateBrightness(int progress);
    void showToast(String message);
}
