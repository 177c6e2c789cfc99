#!/usr/bin/perl
# Flattens a modular XML DTD (an XHTML driver and the modules it pulls in) into one DTD in the form
# DTDParser reads: every parameter entity and marked section resolved, each element declared once,
# then one ATTLIST per element holding all the attributes its modules give it (DTDParser keeps only
# the first ATTLIST of an element and needs the element declared first), and the character entity
# sets kept as PUBLIC entities with local file names, copied beside the output.
# Usage: flatten-dtd.pl CATALOG.xml DRIVER.dtd OUTPUT.dtd
use strict;
use warnings;
use File::Basename;

my ($catalog, $driver, $output) = @ARGV;
die "usage: flatten-dtd.pl CATALOG.xml DRIVER.dtd OUTPUT.dtd\n" unless $output;
my $root = dirname($catalog);
my (%uri, %ent, @elements, %model, %attlist, @charsets);

sub slurp {
	my ($file) = @_;
	open(my $in, '<', $file) or die "flatten-dtd: cannot read $file\n";
	local $/;
	my $text = <$in>;
	close($in);
	return $text;
}

# public and system identifiers of the catalog, to local files
my $cat = slurp($catalog);
$uri{$1} = "$root/$2" while $cat =~ /<(?:public publicId|system systemId)="([^"]*)" uri="([^"]*)"/g;

# expands the parameter entity references of a declaration or entity value
sub expand {
	my ($text) = @_;
	$text =~ s/&#(?:x25|37);/%/gi;
	while ($text =~ /%([\w.:-]+);/) {
		my $name = $1;
		my $e = $ent{$name} or die "flatten-dtd: undeclared parameter entity %$name;\n";
		die "flatten-dtd: external entity %$name; inside a declaration\n" unless defined $e->{value};
		$text =~ s/%\Q$name\E;/$e->{value}/;
	}
	return $text;
}

sub resolve {
	my ($e) = @_;
	for my $id ($e->{public}, $e->{system}) {
		return $uri{$id} if defined $id && $uri{$id} && -f $uri{$id};
	}
	my $file = "$e->{dir}/" . basename($e->{system} // '');
	return $file if -f $file;
	die "flatten-dtd: cannot resolve " . ($e->{public} // $e->{system}) . "\n";
}

# the text of a marked section, up to its matching ]]>, removed from $$text
sub section {
	my ($text) = @_;
	my $depth = 1;
	while ($$text =~ /(<!\[|\]\]>)/g) {
		$depth += $1 eq '<![' ? 1 : -1;
		if ($depth == 0) {
			my $body = substr($$text, 0, pos($$text) - 3);
			$$text = substr($$text, pos($$text));
			return $body;
		}
	}
	die "flatten-dtd: unterminated marked section\n";
}

sub declare {
	my ($kind, $body, $dir) = @_;
	if ($kind eq 'ENTITY') {
		# general entities come from the character entity sets
		return unless $body =~ s/^\s*%\s+([\w.:-]+)\s*//;
		my $name = $1;
		return if $ent{$name};
		if ($body =~ /^(["'])(.*)\1\s*$/s) {
			$ent{$name} = { value => expand($2) };
		} elsif ($body =~ /^PUBLIC\s+(["'])(.*?)\1(?:\s+(["'])(.*?)\3)?\s*$/s) {
			$ent{$name} = { public => $2, system => $4, dir => $dir };
		} elsif ($body =~ /^SYSTEM\s+(["'])(.*?)\1\s*$/s) {
			$ent{$name} = { system => $2, dir => $dir };
		} else {
			die "flatten-dtd: bad entity $name\n";
		}
	} elsif ($kind eq 'ELEMENT') {
		my ($name, $content) = expand($body) =~ /^\s*(\S+)\s+(.*?)\s*$/s;
		$content =~ s/\s+/ /g;
		push @elements, $name unless $model{$name};
		$model{$name} //= $content;
	} elsif ($kind eq 'ATTLIST') {
		my $text = expand($body);
		$text =~ s/^\s*(\S+)//;
		my $list = $attlist{$1} //= [];
		while ($text =~ /\G\s*([^\s(]+)\s+(NOTATION\s*)?(\([^)]*\)|\S+)\s+(#REQUIRED|#IMPLIED|(?:#FIXED\s+)?(?:"[^"]*"|'[^']*'))/gc) {
			my ($attr, $type, $default) = ($1, $3, $4);
			next if grep { $_->[0] eq $attr } @$list;
			$type =~ s/\s+//g;
			$type = 'CDATA' if $type =~ /^ENTIT(Y|IES)$/;
			$default = $default =~ /^#FIXED\s+["'](.*)["']$/s ? "#FIXED '$1'"
				: $default eq '#REQUIRED' ? $default : '#IMPLIED';
			push @$list, [$attr, $type, $default];
		}
		die "flatten-dtd: bad attribute list at '" . substr($text, pos($text) // 0, 40) . "'\n"
			if $text =~ /\G\s*\S/gc;
	}
}

sub dtd {
	my ($text, $dir) = @_;
	while (1) {
		$text =~ s/^\s+//;
		last if $text eq '';
		if ($text =~ s/^<!--.*?-->//s || $text =~ s/^<\?.*?\?>//s) {
			next;
		} elsif ($text =~ s/^<!\[\s*([^\[]*?)\s*\[//) {
			my $keyword = expand($1);
			my $body = section(\$text);
			dtd($body, $dir) if $keyword =~ /^\s*INCLUDE\s*$/;
		} elsif ($text =~ s/^%([\w.:-]+);//) {
			my $name = $1;
			my $e = $ent{$name} or die "flatten-dtd: undeclared parameter entity %$name;\n";
			if (defined $e->{value}) {
				dtd($e->{value}, $dir);
			} else {
				my $file = resolve($e);
				if ($file =~ /\.ent$/) {
					push @charsets, [$name, $e->{public}, $file] unless grep { $_->[2] eq $file } @charsets;
				} else {
					dtd(slurp($file), dirname($file));
				}
			}
		} elsif ($text =~ s/^<!(ENTITY|ELEMENT|ATTLIST|NOTATION)\s((?:[^>"']|"[^"]*"|'[^']*')*)>//s) {
			declare($1, $2, $dir);
		} else {
			die "flatten-dtd: cannot read '" . substr($text, 0, 60) . "'\n";
		}
	}
}

dtd(slurp($driver), dirname($driver));

my $outdir = dirname($output);
open(my $out, '>', $output) or die "flatten-dtd: cannot write $output\n";
print $out "<!-- " . basename($driver) . " flattened by flatten-dtd.pl -->\n";
for my $c (@charsets) {
	my $name = basename($c->[2]);
	print $out "<!ENTITY % $c->[0] PUBLIC \"$c->[1]\" \"$name\">\n";
	open(my $copy, '>', "$outdir/$name") or die "flatten-dtd: cannot write $outdir/$name\n";
	print $copy slurp($c->[2]);
	close($copy);
}
print $out "<!ELEMENT $_ $model{$_}>\n" for @elements;
for my $name (@elements) {
	my $list = $attlist{$name} or next;
	print $out "<!ATTLIST $name " . join(' ', map { "@$_" } @$list) . ">\n";
}
close($out);
