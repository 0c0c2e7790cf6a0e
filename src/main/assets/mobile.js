// Bundled interface: marks the workspace page as running in the Android app. Evaluates to true.
(function () {
  if (!document.getElementById('zentra-mobile')) {
    var marker = document.createElement('meta');
    marker.id = 'zentra-mobile';
    document.head.appendChild(marker);
  }
  return true;
})();
