/*
 * Keeps listeners through weak references, so registering one does not keep it alive, and keeps
 * them in insertion order. ForEach runs the action right away for delegates added with Add, and
 * later, through AdSystem's callback queue, for those added with AddThreadSafe. Each pass works on
 * a snapshot taken under the lock, so actions run without holding it. Delegates that have been
 * collected are pruned during Remove and during each snapshot.
 */
package com.obvovel.adsystem;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class Delegates<DelegateType> {
    /**
     * Set membership follows DelegateWrapper.equals, so adding a delegate that is already present
     * is ignored and it keeps the mode it was first added with.
     */
    private final Set<DelegateWrapper> delegates = new LinkedHashSet<>();

    public void Add(DelegateType delegate) {
        if (delegate != null) {
            synchronized (delegates) {
                delegates.add(new DelegateWrapper(delegate, false));
            }
        }
    }

    public void AddThreadSafe(DelegateType delegate) {
        if (delegate != null) {
            synchronized (delegates) {
                delegates.add(new DelegateWrapper(delegate, true));
            }
        }
    }

    /**
     * Matches by reference, not equals, and also drops every wrapper whose delegate has been
     * collected.
     */
    public void Remove(DelegateType delegate) {
        synchronized (delegates) {
            Iterator<DelegateWrapper> it = delegates.iterator();
            while (it.hasNext()) {
                DelegateType storedDelegate = it.next().delegateRef.get();
                if (storedDelegate == null || storedDelegate == delegate) {
                    it.remove();
                }
            }
        }
    }

    public interface Action<DelegateType> {
        void perform(DelegateType delegate);
    }

    /**
     * The first pass runs on the caller's thread. The queued pass takes its own snapshot when it
     * runs, so delegates added or collected in between are taken into account.
     */
    public void ForEach(final Action<DelegateType> action) {
        for (DelegateType delegate : GetValidDelegates(false)) {
            action.perform(delegate);
        }
        AdSystem.GetInstance().AddCallback(new Runnable() {
            @Override
            public void run() {
                for (DelegateType delegate : GetValidDelegates(true)) {
                    action.perform(delegate);
                }
            }
        });
    }

    /**
     * Removes collected entries while it iterates and returns only the live delegates whose mode
     * matches callbackThreadSafe.
     */
    private Set<DelegateType> GetValidDelegates(boolean callbackThreadSafe) {
        Set<DelegateType> delegates = new LinkedHashSet<>();
        synchronized (this.delegates) {
            Iterator<DelegateWrapper> it = this.delegates.iterator();
            while (it.hasNext()) {
                DelegateWrapper delegateWrapper = it.next();
                DelegateType delegate = delegateWrapper.delegateRef.get();
                if (delegate == null) {
                    it.remove();
                } else if (delegateWrapper.callThreadSafely == callbackThreadSafe) {
                    delegates.add(delegate);
                }
            }
        }
        return delegates;
    }

    // Holds a delegate weakly; equality is by the referenced delegate.
    private class DelegateWrapper {
        public WeakReference<DelegateType> delegateRef;
        public boolean callThreadSafely;
        /**
         * Kept from construction so the wrapper stays in the same hash bucket after its referent
         * is collected.
         */
        private final int hash;

        public DelegateWrapper(DelegateType delegate, boolean callThreadSafely) {
            this.delegateRef = new WeakReference<>(delegate);
            this.callThreadSafely = callThreadSafely;
            this.hash = Objects.hashCode(delegate);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Delegates.DelegateWrapper)) return false;
            DelegateWrapper that = (DelegateWrapper) o;
            return Objects.equals(delegateRef != null ? delegateRef.get() : delegateRef,
                    that.delegateRef != null ? that.delegateRef.get() : that.delegateRef);
        }

        @Override
        public int hashCode() {
            // The hash is the delegate's, kept from construction, so it does not change once the
            // referent is collected and the set can still find and remove the wrapper.
            return hash;
        }
    }
}
