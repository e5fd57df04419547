/*
 * A small stand-in for epublib written for this project: it reads an EPUB (ZIP container,
 * package document, NCX or EPUB 3 navigation document) with the JDK's ZIP and XML parsers and
 * HtmlCleaner, and offers only the members the app calls.
 */
package nl.siegmann.epublib.epub;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class EpubReader {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String NCX_MEDIA_TYPE = "application/x-dtbncx+xml";
	private static final Pattern IMAGE_SRC = Pattern.compile(
			"<(?:\\w+:)?(?:img|image)\\b[^>]*?\\s(?:src|(?:\\w+:)?href)\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Reads the whole EPUB from the stream (the stream is read to its end but not closed).
	 * encoding is the text encoding the caller expects; the XML documents name their own, so it
	 * is not needed here. Throws IOException when the stream is no EPUB.
	 */
	public Book readEpub(InputStream in, String encoding) throws IOException {
		Map<String, byte[]> entries = readZip(in);
		Map<String, String> lowerCaseNames = new HashMap<String, String>();
		for (String name : entries.keySet()) {
			lowerCaseNames.put(name.toLowerCase(Locale.ENGLISH), name);
		}

		String opfPath = findPackagePath(entries);
		if (opfPath == null) {
			throw new IOException("No package document in the EPUB");
		}
		Document opf = parseXml(entries.get(opfPath));
		String baseDir = dirOf(opfPath);

		// Manifest: resources by full ZIP path and by their (decoded) href relative to the package
		Resources resources = new Resources();
		Map<String, Resource> byPath = new HashMap<String, Resource>();
		Map<String, String> properties = new HashMap<String, String>();
		for (Element item : descendants(opf.getDocumentElement(), "item")) {
			String href = decodeHref(item.getAttribute("href"));
			if (href.length() == 0) {
				continue;
			}
			String path = resolve(baseDir, href);
			byte[] data = entries.get(path);
			if (data == null) {
				String realName = lowerCaseNames.get(path.toLowerCase(Locale.ENGLISH));
				if (realName != null) {
					data = entries.get(realName);
				}
			}
			if (data == null) {
				continue;
			}
			Resource resource = new Resource(item.getAttribute("id"), data, relativeTo(baseDir, path),
					item.getAttribute("media-type"));
			resources.add(resource);
			byPath.put(path, resource);
			properties.put(resource.getId(), item.getAttribute("properties"));
		}

		Metadata metadata = readMetadata(opf);

		// Spine
		Spine spine = new Spine();
		Element spineElement = firstDescendant(opf.getDocumentElement(), "spine");
		if (spineElement != null) {
			for (Element itemref : descendants(spineElement, "itemref")) {
				Resource resource = resources.getById(itemref.getAttribute("idref"));
				if (resource != null) {
					spine.getSpineReferences().add(new SpineReference(resource));
				}
			}
		}

		// Table of contents: the NCX named by the spine, else any NCX, else the EPUB 3 nav document
		TableOfContents toc = new TableOfContents();
		Resource ncx = spineElement == null ? null : resources.getById(spineElement.getAttribute("toc"));
		Resource nav = null;
		for (Resource resource : byPath.values()) {
			if (ncx == null && NCX_MEDIA_TYPE.equals(resource.getMediaType())) {
				ncx = resource;
			}
			String props = properties.get(resource.getId());
			if (nav == null && props != null && props.matches("(^|.*\\s)nav(\\s.*|$)")) {
				nav = resource;
			}
		}
		try {
			if (ncx != null) {
				readNcx(ncx, resolve(baseDir, ncx.getHref()), byPath, toc);
			} else if (nav != null) {
				readNav(nav, resolve(baseDir, nav.getHref()), byPath, toc);
			}
		} catch (Exception e) {
			// A broken table of contents leaves it empty; the spine still gives the chapters.
		}

		Resource cover = findCover(opf, resources, byPath, properties, baseDir);
		return new Book(metadata, resources, spine, toc, cover);
	}

	private static Map<String, byte[]> readZip(InputStream in) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			String name = entry.getName().replace('\\', '/');
			while (name.startsWith("/")) {
				name = name.substring(1);
			}
			entries.put(name, IOUtils.toByteArray(zis));
		}
		if (entries.isEmpty()) {
			throw new IOException("Not a ZIP archive or an empty one");
		}
		return entries;
	}

	/**
	 * The rootfile of META-INF/container.xml, else the first .opf entry.
	 */
	private static String findPackagePath(Map<String, byte[]> entries) {
		byte[] container = entries.get("META-INF/container.xml");
		if (container != null) {
			try {
				Document doc = parseXml(container);
				for (Element rootfile : descendants(doc.getDocumentElement(), "rootfile")) {
					String path = decodeHref(rootfile.getAttribute("full-path"));
					if (entries.containsKey(path)) {
						return path;
					}
				}
			} catch (Exception e) {
				// fall through to the search below
			}
		}
		for (String name : entries.keySet()) {
			if (name.toLowerCase(Locale.ENGLISH).endsWith(".opf")) {
				return name;
			}
		}
		return null;
	}

	private static Metadata readMetadata(Document opf) {
		Metadata metadata = new Metadata();
		Element meta = firstDescendant(opf.getDocumentElement(), "metadata");
		if (meta == null) {
			return metadata;
		}
		List<Element> creators = new ArrayList<Element>();
		for (Element e : descendants(meta, null)) {
			String name = localName(e);
			String text = text(e);
			if ("title".equals(name)) {
				if (text.length() > 0) metadata.getTitles().add(text);
			} else if ("creator".equals(name)) {
				creators.add(e);
			} else if ("language".equals(name)) {
				if (metadata.getLanguage().length() == 0) metadata.setLanguage(text);
			} else if ("description".equals(name)) {
				if (text.length() > 0) metadata.getDescriptions().add(text);
			} else if ("publisher".equals(name)) {
				if (text.length() > 0) metadata.getPublishers().add(text);
			}
		}
		// Authors are the creators with no role or the role "aut"
		for (Element creator : creators) {
			// Unlike epublib, which keeps every dc:creator as an author and records its role on
			// it, this stub drops each creator whose role is set to anything other than "aut".
			String role = attributeByLocalName(creator, "role");
			String name = text(creator);
			if (name.length() == 0 || (role.length() > 0 && !"aut".equalsIgnoreCase(role))) {
				continue;
			}
			metadata.getAuthors().add(toAuthor(name));
		}
		return metadata;
	}

	/**
	 * "Last, First" or "First Middle Last" (the last word is the last name).
	 */
	private static Author toAuthor(String name) {
		// epublib splits the creator text only at its last space; reading "Last, First" at the
		// first comma happens only in this stub, so "Doe, Jane" gives first name "Jane" and last
		// name "Doe".
		int comma = name.indexOf(',');
		if (comma > 0) {
			return new Author(name.substring(comma + 1).trim(), name.substring(0, comma).trim());
		}
		int space = name.lastIndexOf(' ');
		if (space > 0) {
			return new Author(name.substring(0, space).trim(), name.substring(space + 1).trim());
		}
		return new Author("", name);
	}

	private static void readNcx(Resource ncx, String ncxPath, Map<String, Resource> byPath, TableOfContents toc)
			throws Exception {
		Document doc = parseXml(ncx.getData());
		Element navMap = firstDescendant(doc.getDocumentElement(), "navMap");
		if (navMap != null) {
			readNavPoints(navMap, dirOf(ncxPath), byPath, toc.getTocReferences());
		}
	}

	private static void readNavPoints(Element parent, String dir, Map<String, Resource> byPath, List<TOCReference> into) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !"navPoint".equals(localName(n))) {
				continue;
			}
			Element navPoint = (Element) n;
			String title = "";
			String src = "";
			for (Node c = navPoint.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (!(c instanceof Element)) continue;
				if ("navLabel".equals(localName(c))) {
					Element textElement = firstDescendant((Element) c, "text");
					title = text(textElement != null ? textElement : (Element) c);
				} else if ("content".equals(localName(c))) {
					src = ((Element) c).getAttribute("src");
				}
			}
			TOCReference reference = toReference(title, src, dir, byPath);
			into.add(reference);
			readNavPoints(navPoint, dir, byPath, reference.getChildren());
		}
	}

	private static void readNav(Resource nav, String navPath, Map<String, Resource> byPath, TableOfContents toc)
			throws IOException {
		TagNode root = new HtmlCleaner().clean(nav.getInputStream(), "UTF-8");
		TagNode tocNav = null;
		for (TagNode node : root.getElementListByName("nav", true)) {
			String type = node.getAttributeByName("epub:type");
			if (type != null && type.contains("toc")) {
				tocNav = node;
				break;
			}
			if (tocNav == null) {
				tocNav = node;
			}
		}
		if (tocNav == null) {
			return;
		}
		TagNode list = tocNav.findElementByName("ol", true);
		if (list != null) {
			readNavList(list, dirOf(navPath), byPath, toc.getTocReferences());
		}
	}

	private static void readNavList(TagNode list, String dir, Map<String, Resource> byPath, List<TOCReference> into) {
		for (TagNode li : list.getChildTagList()) {
			if (!"li".equals(li.getName())) {
				continue;
			}
			String title = "";
			String src = "";
			TagNode sublist = null;
			for (TagNode child : li.getChildTagList()) {
				if ("a".equals(child.getName()) || "span".equals(child.getName())) {
					title = child.getText().toString().replaceAll("\\s+", " ").trim();
					String href = child.getAttributeByName("href");
					src = href == null ? "" : href;
				} else if ("ol".equals(child.getName())) {
					sublist = child;
				}
			}
			TOCReference reference = toReference(title, src, dir, byPath);
			into.add(reference);
			if (sublist != null) {
				readNavList(sublist, dir, byPath, reference.getChildren());
			}
		}
	}

	private static TOCReference toReference(String title, String src, String dir, Map<String, Resource> byPath) {
		int hash = src.indexOf('#');
		if (hash >= 0) {
			src = src.substring(0, hash);
		}
		Resource resource = src.length() == 0 ? null : byPath.get(resolve(dir, decodeHref(src)));
		return new TOCReference(title, resource);
	}

	/**
	 * The image named by &lt;meta name="cover"&gt;, else the manifest item with the property
	 * cover-image, else the image of the guide's cover page, else an image whose id or href
	 * contains "cover".
	 */
	private static Resource findCover(Document opf, Resources resources, Map<String, Resource> byPath,
			Map<String, String> properties, String baseDir) {
		for (Element meta : descendants(opf.getDocumentElement(), "meta")) {
			if ("cover".equals(meta.getAttribute("name"))) {
				String content = meta.getAttribute("content");
				Resource r = resources.getById(content);
				if (r == null) {
					r = resources.getByHref(decodeHref(content));
				}
				r = imageOf(r, byPath, baseDir);
				if (r != null) {
					return r;
				}
			}
		}
		for (Map.Entry<String, String> e : properties.entrySet()) {
			if (e.getValue() != null && e.getValue().contains("cover-image")) {
				Resource r = imageOf(resources.getById(e.getKey()), byPath, baseDir);
				if (r != null) {
					return r;
				}
			}
		}
		for (Element reference : descendants(opf.getDocumentElement(), "reference")) {
			if ("cover".equalsIgnoreCase(reference.getAttribute("type"))) {
				Resource r = imageOf(resources.getByHref(decodeHref(reference.getAttribute("href"))), byPath, baseDir);
				if (r != null) {
					return r;
				}
			}
		}
		// epublib looks for the cover only through the meta cover entry and the guide; this last
		// search for any image whose id or href contains "cover" is added by this stub.
		for (Resource r : byPath.values()) {
			if (isImage(r) && (r.getId().toLowerCase(Locale.ENGLISH).contains("cover")
					|| r.getHref().toLowerCase(Locale.ENGLISH).contains("cover"))) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The resource itself when it is an image; for a page, the first image it shows.
	 */
	private static Resource imageOf(Resource r, Map<String, Resource> byPath, String baseDir) {
		if (r == null) {
			return null;
		}
		if (isImage(r)) {
			return r;
		}
		String type = r.getMediaType() == null ? "" : r.getMediaType();
		if (type.contains("html") || type.contains("svg")) {
			try {
				Matcher m = IMAGE_SRC.matcher(new String(r.getData(), "UTF-8"));
				if (m.find()) {
					Resource image = byPath.get(resolve(dirOf(resolve(baseDir, r.getHref())), decodeHref(m.group(1))));
					return isImage(image) ? image : null;
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	private static boolean isImage(Resource r) {
		return r != null && r.getMediaType() != null && r.getMediaType().startsWith("image/");
	}

	// --- XML helpers ---

	private static Document parseXml(byte[] data) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// parsers without this feature load no external DTD anyway
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Never fetch DTDs or other external entities
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return builder.parse(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad XML in the EPUB: " + e.getMessage());
		}
	}

	private static String localName(Node n) {
		String name = n.getLocalName();
		if (name == null) {
			name = n.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0) {
				name = name.substring(colon + 1);
			}
		}
		return name;
	}

	/**
	 * All descendant elements with this local name (any namespace), in document order; all of
	 * them when name is null.
	 */
	private static List<Element> descendants(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		collect(parent, name, result);
		return result;
	}

	private static void collect(Element parent, String name, List<Element> result) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				if (name == null || name.equals(localName(n))) {
					result.add((Element) n);
				}
				collect((Element) n, name, result);
			}
		}
	}

	private static Element firstDescendant(Element parent, String name) {
		List<Element> found = descendants(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static String attributeByLocalName(Element e, String name) {
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if (name.equals(localName(a))) {
				return a.getNodeValue();
			}
		}
		return "";
	}

	private static String text(Element e) {
		String t = e.getTextContent();
		return t == null ? "" : t.replaceAll("\\s+", " ").trim();
	}

	// --- path helpers ---

	private static String dirOf(String path) {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash + 1);
	}

	/**
	 * Joins a relative href to a directory ("" or ending in '/') and removes "." and ".." parts.
	 */
	private static String resolve(String dir, String href) {
		String joined = href.startsWith("/") ? href.substring(1) : dir + href;
		List<String> parts = new ArrayList<String>();
		for (String part : joined.split("/")) {
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (!parts.isEmpty()) parts.remove(parts.size() - 1);
			} else {
				parts.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) sb.append('/');
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * The path as seen from the package document's directory.
	 */
	private static String relativeTo(String dir, String path) {
		if (path.startsWith(dir)) {
			return path.substring(dir.length());
		}
		StringBuilder up = new StringBuilder();
		String d = dir;
		while (d.length() > 0 && !path.startsWith(d)) {
			d = dirOf(d.substring(0, d.length() - 1));
			up.append("../");
		}
		return up + path.substring(d.length());
	}

	/**
	 * Percent-escapes decoded as UTF-8 ('+' stays a plus sign, as in a path).
	 */
	private static String decodeHref(String href) {
		if (href == null) {
			return "";
		}
		href = href.trim();
		if (href.indexOf('%') < 0) {
			return href;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < href.length()) {
			char c = href.charAt(i);
			if (c == '%' && i + 2 < href.length() && isHex(href.charAt(i + 1)) && isHex(href.charAt(i + 2))) {
				bytes.write(Integer.parseInt(href.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			if (bytes.size() > 0) {
				sb.append(new String(bytes.toByteArray(), UTF_8));
				bytes.reset();
			}
			sb.append(c);
			i++;
		}
		if (bytes.size() > 0) {
			sb.append(new String(bytes.toByteArray(), UTF_8));
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
