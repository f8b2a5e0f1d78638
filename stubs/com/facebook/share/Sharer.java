/* Stand-in (stubs/) for the Facebook SDK's Sharer and its Result: the id of the post. */
package com.facebook.share;

public interface Sharer {
    /**
     * No getPostId here, unlike the SDK; the id shows only in toString.
     */
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "Result{postId=" + postId + "}";
        }
    }
}
