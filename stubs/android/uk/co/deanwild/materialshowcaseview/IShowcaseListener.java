/*
 * Stand-in for the outside showcase-hint library's listener
 * (uk.co.deanwild.materialshowcaseview.IShowcaseListener), written from the app's callers only
 * (HomeActivity, MainActivity), not from the library's code.
 */
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView);

    void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView);
}
