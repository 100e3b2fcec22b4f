package com.melleria.config.entity;

/**
 * The agent whose policy pages are shown.
 */
public class AgentConfig {

    private String agentId;

    public String getAgentId() {
        return agentId;
    }
}
