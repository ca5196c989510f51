<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Étape 4 : l'arbre du cours (coursvirtuel.xml) en une page HTML.
     Les sous-arbres désactivés (activer="faux") sont omis. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="ISO-8859-1" indent="yes"/>

  <xsl:template match="/*">
    <html>
      <head><title><xsl:value-of select="normalize-space(concat('Cours ', @titre))"/></title></head>
      <body>
        <h1><xsl:value-of select="normalize-space(concat('Cours ', @titre))"/></h1>
        <xsl:apply-templates select="*[not(@activer='faux')]"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="CHAPITRE|TP">
    <h2><xsl:if test="self::TP">TP </xsl:if><xsl:value-of select="normalize-space(concat(@label, ' ', @titre))"/></h2>
    <xsl:apply-templates select="*[not(@activer='faux')]"/>
  </xsl:template>

  <xsl:template match="SOUSCHAPITRE">
    <h3><xsl:value-of select="normalize-space(concat(@label, ' ', @titre))"/></h3>
    <xsl:apply-templates select="*[not(@activer='faux')]"/>
  </xsl:template>

  <xsl:template match="SECTION">
    <h4><xsl:value-of select="normalize-space(concat(@label, ' ', @titre))"/></h4>
  </xsl:template>

  <xsl:template match="AUTEUR|DATE|INTRODUCTION">
    <p class="{name()}"><xsl:value-of select="."/></p>
  </xsl:template>
</xsl:stylesheet>
