/*
 * Stand-in for the liststore library, which no registry serves: only the members that TelleNex
 * calls. Keeps lists of JAXB-annotated objects, one list per class, as XML in a single file,
 * which is rewritten on every save that changes something.
 */
package liststore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ListStore {

	private final File file;
	private final Document document;
	private final Map<Class<?>, JAXBContext> contexts = new HashMap<>();

	private ListStore(File file, Document document) {
		this.file = file;
		this.document = document;
	}

	/**
	 * Opens the store; a missing file gives an empty one, which is written on the first save.
	 */
	public static ListStore Create(String filename) throws ListStoreException {
		try {
			File file = new File(filename);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document;
			if (file.exists()) {
				document = factory.newDocumentBuilder().parse(file);
			} else {
				document = factory.newDocumentBuilder().newDocument();
				document.appendChild(document.createElementNS(null, "entities"));
			}
			return new ListStore(file, document);
		} catch (Exception e) {
			throw new ListStoreException(e);
		}
	}

	public synchronized <T> T loadSingle(Class<T> type) throws ListStoreException {
		List<T> list = load(type);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * New objects read from the stored XML, in stored order.
	 */
	public synchronized <T> List<T> load(Class<T> type) throws ListStoreException {
		List<T> list = new ArrayList<>();
		Element listElement = findList(type);
		if (listElement == null)
			return list;
		try {
			for (Node node = listElement.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element)
					list.add(context(type).createUnmarshaller().unmarshal(node, type).getValue());
			}
		} catch (JAXBException e) {
			throw new ListStoreException(e);
		}
		return list;
	}

	public synchronized boolean saveSingle(Object object) throws ListStoreException {
		return saveList(Collections.singletonList(object), object.getClass());
	}

	/**
	 * Replaces every stored object of the class. Returns false, and writes nothing, when the stored
	 * XML is the same.
	 */
	public synchronized <T> boolean save(List<T> list, Class<T> type) throws ListStoreException {
		return saveList(list, type);
	}

	private boolean saveList(List<?> list, Class<?> type) throws ListStoreException {
		try {
			Element newList = document.createElementNS(null, "list");
			newList.setAttribute("type", type.getName());
			Marshaller marshaller = context(type).createMarshaller();
			for (Object object : list)
				marshaller.marshal(object, newList);

			Element oldList = findList(type);
			if (oldList != null && text(oldList).equals(text(newList)))
				return false;
			if (oldList != null)
				document.getDocumentElement().replaceChild(newList, oldList);
			else
				document.getDocumentElement().appendChild(newList);

			try (FileOutputStream out = new FileOutputStream(file)) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			}
			return true;
		} catch (Exception e) {
			throw new ListStoreException(e);
		}
	}

	/**
	 * Every save is written at once, so there is nothing left to write.
	 */
	public void close() throws IOException {
	}

	private static String text(Node node) throws TransformerException {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	private Element findList(Class<?> type) {
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && type.getName().equals(((Element) node).getAttribute("type")))
				return (Element) node;
		}
		return null;
	}

	private JAXBContext context(Class<?> type) throws JAXBException {
		JAXBContext context = contexts.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			contexts.put(type, context);
		}
		return context;
	}
}
