/*
 * A Jackson-bound record for one product review: an id, creation time, review text, numeric
 * rating, reviewer name and email, and a verified flag. Unlike the other product models it has no
 * Parceler or Parcelable support, so it is only filled from JSON or through its setters.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductReview {
    public static final String TAG = "ProductReview";


    @JsonProperty("id")
    int mId;

    /**
     * Jackson must turn the created_at value into a Date, so the JSON form has to be one its date
     * handling accepts.
     */
    @JsonProperty("created_at")
    Date mCreatedAt;

    @JsonProperty("review")
    String mReview;

    /**
     * Kept as a double, so fractional ratings are preserved.
     */
    @JsonProperty("rating")
    double mRating;

    @JsonProperty("reviewer_name")
    String mReviewerName;

    @JsonProperty("reviewer_email")
    String mReviewerEmail;

    /**
     * A primitive boolean, so an absent key leaves it false.
     */
    @JsonProperty("verified")
    boolean mVerified;

    public ProductReview() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.mCreatedAt = createdAt;
    }

    public String getReview() {
        return mReview;
    }

    public void setReview(String review) {
        this.mReview = review;
    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double rating) {
        this.mRating = rating;
    }

    public String getReviewerName() {
        return mReviewerName;
    }

    public void setReviewerName(String reviewerName) {
        this.mReviewerName = reviewerName;
    }

    public String getReviewerEmail() {
        return mReviewerEmail;
    }

    public void setReviewerEmail(String reviewerEmail) {
        this.mReviewerEmail = reviewerEmail;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public void setVerified(boolean verified) {
        this.mVerified = verified;
    }

    /**
     * The output includes the reviewer's name and email.
     */
    @Override
    public String toString() {
        return "ProductReview{" +
                "mId=" + mId +
                ", mCreatedAt=" + mCreatedAt +
                ", mReview='" + mReview + '\'' +
                ", mRating=" + mRating +
                ", mReviewerName='" + mReviewerName + '\'' +
                ", mReviewerEmail='" + mReviewerEmail + '\'' +
                ", mVerified=" + mVerified +
                '}';
    }
}
