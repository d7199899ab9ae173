package fr.belmerix.gind.repository.deployer.server;

/**
 * Stand-in for the deployer module of the larger program: a compiler's deployer names the file
 * extension it handles.
 */
public abstract class AbstractDeployer {

	public abstract String getExtension();
}
