/*
 * Keeps track of render items produced by an IRenderer, indexed by an integer key, plus a second
 * map of the items flagged movable, indexed by a random UUID handle. Creation is asynchronous: the
 * maps change only inside the callback passed to renderer.generateRenderItem. Inside that callback
 * the optional hooks run in a fixed order: collaborationsReady, then prepared, then
 * inputSourceInitializer. Removal asks the renderer to delete the item and drops it from both
 * maps.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.util.Log

import com.BriteTor.Ta.Extensions.nameTag

import java.util.UUID

class SceneManager {
    /**
     * Pairs an item with a UUID drawn once per construction; because handle and key are body
     * properties, data-class equals and hashCode compare only renderItem.
     */
    data class RenderSet(
        val renderItem: IRenderItem
    ) {
        val key = renderItem.key
        val handle: UUID = UUID.randomUUID()
    }

    private val renderSetMap: HashMap<Int, RenderSet> = HashMap(5)
    private val movableRenderSetMap: HashMap<UUID, RenderSet> = HashMap(5)

    /**
     * Visits every movable entry; the Boolean the runner returns does not stop the loop.
     */
    public fun forEachMovableRenderSet(runner: (handle: UUID, renderItem: IRenderItem) -> Boolean) {
        movableRenderSetMap.forEach { (handle, renderSet) -> runner(handle, renderSet.renderItem) }
    }

    public fun createRenderItem(
        renderer: IRenderer,
        key: Int,
        texture: ITexture,
        movable: Boolean = false,
        collaborationsReady: ((renderItem: IRenderItem) -> Unit)? = null,
        prepared: ((renderItem: IRenderItem)->Unit)? = null,
        inputSourceInitializer: (()->Unit)? = null
    ) {
        val renderSet = this.renderSetMap[key]
        Log.d(this.nameTag, "[TRANSACTION] createRenderItem(${key}) = next map size = ${this.renderSetMap.size}, next movable-map size = ${this.movableRenderSetMap.size}")

        // First time for this key: a new set and handle are registered, and all three hooks run.
        if (renderSet == null) {
            renderer.generateRenderItem(key, texture) { renderItem ->
                val nextRenderSet = RenderSet(renderItem)
                this.renderSetMap[key] = nextRenderSet
                // Only movable items get a handle entry, so forEachMovableRenderSet skips the
                // rest.
                if (movable) this.movableRenderSetMap[nextRenderSet.handle] = nextRenderSet
                collaborationsReady?.invoke(renderItem)
                prepared?.invoke(renderItem)
                inputSourceInitializer?.invoke()
                Log.d(this.nameTag, "[TRANSACTION] createRenderItem(${key}) = ${renderItem}, next map size = ${this.renderSetMap.size}, next movable-map size = ${this.movableRenderSetMap.size}")
            }
        } else {
            // Key already known: the renderer generates again, but the stored set and its handle
            // are kept, and collaborationsReady is not called.
            renderer.generateRenderItem(key, texture) { renderItem ->
                if (movable) this.movableRenderSetMap[renderSet.handle] = renderSet
                prepared?.invoke(renderItem)
                inputSourceInitializer?.invoke()
                Log.d(this.nameTag, "[TRANSACTION] resetRenderItem(${key}) = ${renderItem}")
            }

        }
    }

    /**
     * Passes the lookup straight to the renderer without consulting the maps here.
     */
    public fun getRenderItem(renderer: IRenderer, key: Int, prepared: (renderItem: IRenderItem)->Unit) {
        renderer.getRenderItem(key) { renderItem ->
            prepared(renderItem)
        }
    }

    /**
     * A key with no registered set is ignored, and the renderer is not called.
     */
    public fun removeRenderItem(renderer: IRenderer, key: Int) {
        val renderSet = this.renderSetMap[key]
        if (renderSet != null) {
            val renderItemKey = renderSet.renderItem.key
            this.renderSetMap.remove(renderSet.key)
            this.movableRenderSetMap.remove(renderSet.handle)
            renderer.deleteRenderItem(renderSet.renderItem)
        }
    }

    /**
     * Deletes each item through the renderer before both maps are emptied.
     */
    public fun removeAllRenderItems(renderer: IRenderer) {
        this.renderSetMap.forEach { (_, renderSet) ->
            renderer.deleteRenderItem(renderSet.renderItem)
        }
        this.renderSetMap.clear()
        this.movableRenderSetMap.clear()
    }
}
