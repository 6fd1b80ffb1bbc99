package br.com.norterel.lib.helper.entity.npc;

/**
 * Makes NPCs through the NPC plugin the server runs; closed when the loader is disabled.
 */
public interface NpcFactory {
    void close();
}
