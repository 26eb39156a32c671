package org.zenvador.search.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This servlet provides a functionality to query the search services of Archive-It.org and transform the XML output using a XSLT transformation into HTML 
 * 
 */
public class SearchResultGenerator extends HttpServlet {

	private static final long serialVersionUID = 1L;

	String searchHost = System.getProperty("searchHost", "archive-it.org");
	String searchPath = "/seam/resource/opensearch";


	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String searchPhrase	= request.getParameter("q");
			String[] iParamValues = request.getParameterValues("i");
			String[] tParamValues = request.getParameterValues("t");
			
			// A missing q becomes empty so the query always starts with "?q=" and later parameters
			// can safely use "&".
			if(searchPhrase == null){
		  		searchPhrase = "";
		  	}
			String xmlResponse = doSearchQuery(searchPhrase,iParamValues,tParamValues);
			String html = null;
			// Any failure lands here, including a failed fetch: doSearchQuery then returns null
			// and the StringReader cannot be built, so the client gets the body "error".
			try{
				 html =transformXMLtoHTML(xmlResponse);
			}catch(Exception exc){
				exc.printStackTrace();
				html = "error";
			}
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println(html);
	}
	
	/**
	 * Transforms XML to HTML using an XSLT stylesheet.
	 * 
	 * @param xmlResponse
	 * @return the HTML produced by the stylesheet
	 * @throws Exception
	 */
	private String transformXMLtoHTML(String xmlResponse)throws Exception{
	     // Use the TransformerFactory to instantiate a Transformer that will work with  
        // the stylesheet you specify.  
        TransformerFactory tFactory = TransformerFactory.newInstance();  
        
        String filename = "/WEB-INF/search_title.xsl";
       
        ServletContext context = getServletContext(); 
        // The path is relative to the web application root; if the file is absent this returns
        // null and the transform fails into the "error" body.
        InputStream inputStream = context.getResourceAsStream(filename);
        
        Source xsltSource = new StreamSource(inputStream);  
        Source xmlSource  = new StreamSource(new StringReader(xmlResponse));
        StreamResult htmlOutput = new StreamResult(new StringWriter());  
        Transformer trans = tFactory.newTransformer(xsltSource);
        trans.transform(xmlSource,htmlOutput);
        return htmlOutput.getWriter().toString();
        
	}
	/**
	 * 
	 * This method queries the search service and returns the raw XML document
	 * 
	 * @param searchPhrase
	 * @param iParamValues
	 * @param tParamValues
	 * @return XML formatted as a string
	 */
	private String doSearchQuery(String searchPhrase, String[] iParamValues, String[] tParamValues){
		//Construct the query string
		String xmlResponse =null;
		StringBuffer  openSearchQueryString = new StringBuffer();
		openSearchQueryString.append("?q=");
		openSearchQueryString.append(encodeParam(searchPhrase));
		// Each repeated i value becomes its own "&i=" pair in request order; a null or empty array
		// adds nothing.
		if(iParamValues != null && iParamValues.length > 0){
			for(int i=0; i< iParamValues.length; i++){
				openSearchQueryString.append("&i=");
				openSearchQueryString.append(encodeParam(iParamValues[i]));
			}
		}
		if(tParamValues != null && tParamValues.length > 0){
			for(int i=0; i< tParamValues.length; i++){
				openSearchQueryString.append("&t=");
				openSearchQueryString.append(encodeParam(tParamValues[i]));
			}
		}
		
		System.out.println(openSearchQueryString.toString());

		try{
			 xmlResponse = sendQuery(openSearchQueryString.toString());
		}catch(Exception exc){
			exc.printStackTrace();
		}
		
		
		return xmlResponse;
	
	}
	
	// URL-encodes a query parameter value so it cannot break or extend the query string
	private static String encodeParam(String value){
		// A null value yields an empty parameter rather than the text "null".
		if(value == null){
			return "";
		}
		try{
			return URLEncoder.encode(value, "UTF-8");
		}catch(UnsupportedEncodingException exc){
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			return value;
		}
	}
	
	/**
	 * 
	 * Opens up a connection with a web resource, sends the query passed to it and reads 
	 * response as plain XML.
	 * 
	 * @param openSearchQuery
	 * @return the response body as a string
	 * @throws Exception
	 */
	private String sendQuery(String openSearchQuery)throws Exception{
		 
		// Create a URL for the desired page
		URL searcher = new URL("http://" + searchHost + searchPath + openSearchQuery);

		//Open the connection
		URLConnection searcherConnection = searcher.openConnection();

		//create the input stream reader
		BufferedReader in = new BufferedReader(
		new InputStreamReader(
		searcherConnection.getInputStream(), "UTF-8"));

		String inputLine;
		StringBuffer searchResultXMLResponse = new StringBuffer();

		try{
			while ((inputLine = in.readLine()) != null) {
				searchResultXMLResponse.append(inputLine).append('\n');
			}
		}finally{
			in.close();
		}
		return searchResultXMLResponse.toString();
		
	}
	
	/**
	 * POST requests get an empty response; only GET runs a search.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
	}
}
