// Stand-in for the proxy library's target configuration: one entry of proxy-targets.yaml.
package net.rsprox.proxy.target;

public final class ProxyTargetConfig {

    private final String name;
    private final String javConfigUrl;
    private final String revision;
    private final String modulus;
    private final int gameServerPort;
    private final String runeliteBootstrapCommitHash;

    public ProxyTargetConfig(String name, String javConfigUrl, String revision, String modulus,
            int gameServerPort, String runeliteBootstrapCommitHash) {
        this.name = name;
        this.javConfigUrl = javConfigUrl;
        this.revision = revision;
        this.modulus = modulus;
        this.gameServerPort = gameServerPort;
        this.runeliteBootstrapCommitHash = runeliteBootstrapCommitHash;
    }

    public String getName() {
        return name;
    }

    public String getJavConfigUrl() {
        return javConfigUrl;
    }

    public String getRevision() {
        return revision;
    }

    public String getModulus() {
        return modulus;
    }

    public int getGameServerPort() {
        return gameServerPort;
    }

    public String getRuneliteBootstrapCommitHash() {
        return runeliteBootstrapCommitHash;
    }
}
