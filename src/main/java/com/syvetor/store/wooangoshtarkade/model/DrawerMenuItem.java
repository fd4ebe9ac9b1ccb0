/*
 * Describes one entry of the navigation drawer, either read from JSON by Jackson or built in code
 * through one of three constructors. The Type enum decides what kind of entry it is, and the
 * numeric JSON codes "0" to "8" map onto its constants.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DrawerMenuItem {

    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("type")
    private Type mType;
    /**
     * Boxed Integer, so a missing page_id stays null instead of 0; callers have to null-check
     * before unboxing.
     */
    @JsonProperty("page_id")
    private Integer mPageId;
    /**
     * Both resource ids are boxed Integers and may be null, for example when the item is built
     * with the type-only constructor.
     */
    @JsonProperty("resource_id")
    private Integer mResourceId;
    @JsonProperty("active_resource_id")
    private Integer mActiveResourceId;

    /**
     * The no-argument constructor lets Jackson create the object and then fill its fields from
     * JSON.
     */
    public DrawerMenuItem() {
    }

    /**
     * Sets only the type; title, page id and both resource ids stay null.
     */
    public DrawerMenuItem(Type type) {
        mType = type;
    }

    /**
     * Page id is not a parameter here, so it stays null unless setPageId is called.
     */
    public DrawerMenuItem(Type type, String title, Integer resourceId, Integer activeResourceId) {
        mType = type;
        mTitle = title;
        mResourceId = resourceId;
        mActiveResourceId = activeResourceId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public Integer getResourceId() {
        return mResourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.mResourceId = resourceId;
    }

    public Integer getActiveResourceId() {
        return mActiveResourceId;
    }

    public void setActiveResourceId(Integer activeResourceId) {
        this.mActiveResourceId = activeResourceId;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public Integer getPageId() {
        return mPageId;
    }

    public void setPageId(Integer pageId) {
        this.mPageId = pageId;
    }

    @Override
    public String toString() {
        return "DrawerMenuItem{" +
                "mType=" + mType +
                ", mTitle='" + mTitle + '\'' +
                ", mPageId=" + mPageId +
                ", mResourceId=" + mResourceId +
                ", mActiveResourceId=" + mActiveResourceId +
                '}';
    }

    public enum Type {
        @JsonProperty("0")
        HOME(0),
        @JsonProperty("1")
        CATEGORIES(1),
        @JsonProperty("2")
        FAVORITES(2),
        @JsonProperty("3")
        PAGE(3),
        @JsonProperty("4")
        LOGOUT(4),
        @JsonProperty("5")
        SEPARATOR(5),
        @JsonProperty("6")
        ORDERS_HISTORY(6),
        @JsonProperty("7")
        EDIT_PROFILE(7),
        @JsonProperty("8")
        NOTIFICATION_LOG(8);

        /**
         * Each stored value equals the constant's position in the declaration, so getValue() and
         * ordinal() agree, 0 to 8. Adding or reordering constants has to keep the annotation, this
         * number and that order in step.
         */
        private final int value;

        public int getValue() {
            return value;
        }

        Type(int num) {
            this.value = num;
        }
    }
}
