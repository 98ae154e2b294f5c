/*
 * Gives teleport code access to the plugin's message manager for player-facing text.
 */
package com.gartarix.resourceworldresetter.teleport;

import com.gartarix.resourceworldresetter.util.MessageManager;

public interface TeleportationContext {
    MessageManager getMessages();
}
