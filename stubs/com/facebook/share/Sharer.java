// Stand-in for the Facebook SDK (stubs/): Sharer only holds Result, the answer of a successful
// share screen (its "post_id" extra).
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }

        @Override
        public String toString() {
            return "{Sharer.Result postId:" + postId + "}";
        }
    }
}
