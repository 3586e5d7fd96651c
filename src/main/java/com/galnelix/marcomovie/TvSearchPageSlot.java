/*
 * Holds at most one active SearchCoordinator. bind refuses a second owner, and finish closes only
 * the matching owner. cancel empties the slot before close, so calls made during close see it
 * empty.
 */
package com.galnelix.marcomovie;

final class TvSearchPageSlot {
    private SearchCoordinator owner;
    SearchCoordinator get() { return owner; }
    void bind(SearchCoordinator coordinator) {
        if (owner != null) throw new IllegalStateException("page request already active");
        owner = coordinator;
    }
    boolean finish(SearchCoordinator coordinator) {
        if (coordinator == null || owner != coordinator) return false;
        cancel();
        return true;
    }
    void cancel() {
        SearchCoordinator old = owner;
        owner = null;
        if (old != null) old.close();
    }
}
