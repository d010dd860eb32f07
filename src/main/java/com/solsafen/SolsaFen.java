/*
 * Fabric mod entry point that only logs a startup message; its logger, named by MOD_ID, is shared
 * by the config class.
 */
package com.solsafen;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolsaFen implements ModInitializer {

    public static final String MOD_ID = "solsafen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("CosmicPings initialized!");
    }
}
