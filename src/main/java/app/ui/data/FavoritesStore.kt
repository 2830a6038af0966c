/*
 * Keeps the user's favourite stops in memory as a list that is deserialized from the private file
 * favorites.save when the object is built. Callers change favorites directly and must then call
 * saveFavorites, which writes the whole list back with Java serialization; isFavorite matches
 * stops by id.
 */
package app.ui.data

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import app.ui.SingletonHolder
import it.briderix.busuniversal.model.Stop
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList

class FavoritesStore internal constructor(context: Context) : ContextWrapper(context) {
    @JvmField val maxFavorites: Int = 50
    @JvmField var favorites = ArrayList<Stop>()

    companion object : SingletonHolder<FavoritesStore, Context>(::FavoritesStore) { @JvmField val holder = this }

    /**
     * If the file is missing or cannot be read, the stack trace is printed and favorites stays the
     * empty list set above.
     */
    init {
        try {
            this.openFileInput("favorites.save").use { fis ->
                val ois = ObjectInputStream(fis)
                favorites = ois.readObject() as ArrayList<Stop>
                ois.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isFavorite(stopId: String): Boolean {
        return this.favorites.filter { it.id == stopId }.count() > 0
    }

    fun saveFavorites () {
        try {
            openFileOutput("favorites.save", MODE_PRIVATE).use { fos ->
                val oos = ObjectOutputStream(fos)
                oos.writeObject(favorites)
                oos.close()
            }
        } catch (e: Exception) {
            Log.e("BUS_LUBLIN", e.localizedMessage)
        }

    }
}
