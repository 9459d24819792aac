# Stand-in for @rules_java (not served offline): the rules Bazel's own tools load, forwarded to Bazel's built-in ones.
java_binary = native.java_binary
java_import = native.java_import
java_library = native.java_library
java_proto_library = native.java_proto_library
java_runtime = native.java_runtime
java_toolchain = native.java_toolchain
