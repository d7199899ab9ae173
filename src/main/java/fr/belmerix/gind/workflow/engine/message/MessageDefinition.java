package fr.belmerix.gind.workflow.engine.message;

import javax.xml.namespace.QName;

/**
 * Names a kind of message. Two definitions with equal QNames are equal, so processes are found by
 * the definition that a message builds.
 */
public class MessageDefinition {

	private QName qName;

	public MessageDefinition(QName qName) {
		this.qName = qName;
	}

	public QName getQName() {
		return qName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MessageDefinition && qName.equals(((MessageDefinition) obj).qName);
	}

	@Override
	public int hashCode() {
		return qName.hashCode();
	}

	@Override
	public String toString() {
		return "MessageDefinition [qName=" + qName + "]";
	}
}
