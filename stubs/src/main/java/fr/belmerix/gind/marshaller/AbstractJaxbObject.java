package fr.belmerix.gind.marshaller;

/**
 * Stand-in for the marshaller module of the larger program: the type of the model objects that
 * nodes, transitions and variable definitions carry. The engine calls none of its members.
 */
public abstract class AbstractJaxbObject {
}
