<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output omit-xml-declaration="yes"/>
  <xsl:template match="/ROOT">
    <Invoice number="{Header/Number}"><xsl:value-of select="Header/Issuer"/></Invoice>
  </xsl:template>
</xsl:stylesheet>
