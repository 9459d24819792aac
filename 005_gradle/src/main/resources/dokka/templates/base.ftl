<#-- STIG's page template: Dokka's page layout, plus the review Content-Security-Policy (stigReviewCsp, set while
     review is on) and STIG's page script (images/stig-page-init_blocking.js: icon sprite, navigation tree, model
     bodies). The includes come from Dokka's own templates. -->
<#import "includes/page_metadata.ftl" as page_metadata>
<#import "includes/header.ftl" as header>
<#import "includes/footer.ftl" as footer>
<!DOCTYPE html>
<html class="no-js" lang="en">
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1" charset="UTF-8">
    <#if (stigReviewCsp!"")?has_content><meta http-equiv="Content-Security-Policy" content="${stigReviewCsp}"></#if>
    <@page_metadata.display/>
    <@template_cmd name="pathToRoot">
        <script>var pathToRoot = "${pathToRoot}";</script>
        <script src="${pathToRoot}images/stig-page-init_blocking.js"></script></@template_cmd>
    <script>document.documentElement.classList.replace("no-js", "js");</script>
    <@resources/>
</head>
<body>
<div class="root">
    <@header.display/>
    <div id="container">
        <nav id="leftColumn" class="sidebar" data-item-type="SECTION" data-item-config='{"defaultSize": 280, "minSize": 200, "maxSize": 400}'>
            <a class="toc--skip-link" href="#main">Skip to content</a>
            <div class="sidebar--inner" id="sideMenu"></div>
        </nav>
        <div id="resizer" class="resizer" data-item-type="BAR"></div>
        <div id="main" data-item-type="SECTION" role="main">
            <@content/>
            <@footer.display/>
        </div>
    </div>
</div>
</body>
</html>
