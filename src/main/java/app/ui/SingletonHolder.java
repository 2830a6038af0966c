/*
 * Lazily builds one instance from a creator that takes an argument, using double-checked locking.
 * The volatile value is read without a lock, and only after a null read does get lock and check
 * again, so two threads racing on first use do not both store an instance. Only the argument of
 * the call that creates the instance is used; later arguments are ignored.
 */
package app.ui;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;

/**
 * Singleton with parameter holder.
 */
public class SingletonHolder<T, A> {

    public volatile T value;

    public Function1<? super A, ? extends T> creator;

    public SingletonHolder(@NotNull Function1<? super A, ? extends T> creator) {
        this.creator = creator;
    }


    public final T get(A action) {
        T result;
        if (this.value != null) {
            result = this.value;
        } else {
            T previous;
            synchronized (this) {
                previous = this.value;
                if (previous != null) {
                    result = previous;
                } else {
                    Function1<? super A, ? extends T> creator = this.creator;

                    T created;
                    created = creator.invoke(action);
                    this.value = created;
                    // The creator is not needed once the instance exists
                    this.creator = null;

                    result = created;

                }
            }
        }

        return result;
    }

}
