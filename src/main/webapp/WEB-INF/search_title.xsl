<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:opensearch="http://a9.com/-/spec/opensearch/1.1/" exclude-result-prefixes="opensearch">
	<xsl:output method="html"/>
	<xsl:template match="/">
		<html>
			<body>
				<p><xsl:value-of select="rss/channel/opensearch:totalResults"/> results</p>
				<ol>
					<xsl:for-each select="rss/channel/item">
						<li><a href="{link}"><xsl:value-of select="title"/></a></li>
					</xsl:for-each>
				</ol>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
