package org.valneren.remember_me.edit;

/**
 * Interface for parsing bible version and pericopes.
 */
interface XmlParser {

    /**
     * Parse the corresponding XML version and pericopes.
     */
    void parse();
}
